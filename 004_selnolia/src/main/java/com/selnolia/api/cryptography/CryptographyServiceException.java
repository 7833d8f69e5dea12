/*
 * Checked base exception for the cryptography services. Its four constructors pass no detail, a
 * message, a cause, or both straight to Exception.
 */
package com.selnolia.api.cryptography;

public class CryptographyServiceException extends Exception
{
    public CryptographyServiceException()
    {
        super();
    }

    public CryptographyServiceException(String message)
    {
        super(message);
    }

    public CryptographyServiceException(Exception exception)
    {
        super(exception);
    }

    public CryptographyServiceException(String message, Exception exception)
    {
        super(message, exception);
    }
}
