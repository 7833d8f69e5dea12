package com.selnolia.api.appservices.search.exception;

/**
 * An index set has no index on disk, or its index cannot be opened.
 */
public class IndexRepositoryException extends SearchException
{
    public IndexRepositoryException(String message)
    {
        super(message);
    }

    public IndexRepositoryException(Exception ex)
    {
        super(ex);
    }

    public IndexRepositoryException(String message, Exception ex)
    {
        super(message, ex);
    }
}
