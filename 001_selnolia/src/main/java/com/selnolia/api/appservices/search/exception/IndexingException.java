/*
 * Raised when an index set cannot be built, with a message, a cause or both passed up to
 * SearchException; the IO and interrupted cases extend it.
 */
package com.selnolia.api.appservices.search.exception;

/**
 * An index set cannot be built.
 */
public class IndexingException extends SearchException
{
    public IndexingException(String message)
    {
        super(message);
    }

    public IndexingException(Exception ex)
    {
        super(ex);
    }

    public IndexingException(String message, Exception ex)
    {
        super(message, ex);
    }
}
