package com.selnolia.api.appservices.search.exception;

/**
 * Building an index set was stopped before it finished.
 */
public class IndexingInterruptedException extends IndexingException
{
    public IndexingInterruptedException(String message)
    {
        super(message);
    }

    public IndexingInterruptedException(Exception ex)
    {
        super(ex);
    }

    public IndexingInterruptedException(String message, Exception ex)
    {
        super(message, ex);
    }
}
