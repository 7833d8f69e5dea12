package com.selnolia.api.appservices.sync;

import com.selnolia.api.exception.ICCException;

/**
 * Raised when a record cannot be synchronized with the remote system.
 */
public class SynchronizationException extends ICCException
{
    public SynchronizationException(String message)
    {
        super(message);
    }

    public SynchronizationException(Exception ex)
    {
        super(ex);
    }
}
