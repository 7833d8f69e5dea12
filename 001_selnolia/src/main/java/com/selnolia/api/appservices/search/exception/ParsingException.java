package com.selnolia.api.appservices.search.exception;

/**
 * A search term's text cannot be parsed into a query.
 */
public class ParsingException extends SearchException
{
    public ParsingException(String message)
    {
        super(message);
    }

    public ParsingException(Exception ex)
    {
        super(ex);
    }

    public ParsingException(String message, Exception ex)
    {
        super(message, ex);
    }
}
