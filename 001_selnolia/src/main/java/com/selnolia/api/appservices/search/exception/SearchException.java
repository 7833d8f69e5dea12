package com.selnolia.api.appservices.search.exception;

import com.selnolia.api.exception.SelnoliaException;

/**
 * Raised by the search engine: configuration, index repository, parsing and indexing problems.
 */
public class SearchException extends SelnoliaException
{
    public SearchException(String message)
    {
        super(message);
    }

    public SearchException(Exception ex)
    {
        super(ex);
    }

    public SearchException(String message, Exception ex)
    {
        super(message, ex);
    }
}
