package com.selnolia.api.appservices.search.exception;

/**
 * Building an index set failed reading its entities or writing the index.
 */
public class IndexingIOException extends IndexingException
{
    public IndexingIOException(String message)
    {
        super(message);
    }

    public IndexingIOException(Exception ex)
    {
        super(ex);
    }

    public IndexingIOException(String message, Exception ex)
    {
        super(message, ex);
    }
}
