package com.selnolia.api.appservices.search.exception;

/**
 * The search configuration is missing or names something that does not exist.
 */
public class ConfigurationException extends SearchException
{
    public ConfigurationException(String message)
    {
        super(message);
    }

    public ConfigurationException(Exception ex)
    {
        super(ex);
    }

    public ConfigurationException(String message, Exception ex)
    {
        super(message, ex);
    }
}
