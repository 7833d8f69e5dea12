/*
 * Unchecked base for the cryptography exceptions, so configuration and lookup failures need no
 * throws clause. Its four constructors hand the message and cause to RuntimeException unchanged.
 */
package com.selnolia.api.cryptography;

public class CryptographyServiceRuntimeException extends RuntimeException
{
    public CryptographyServiceRuntimeException()
    {
        super();
    }

    public CryptographyServiceRuntimeException(String message)
    {
        super(message);
    }

    public CryptographyServiceRuntimeException(Exception cause)
    {
        super(cause);
    }

    public CryptographyServiceRuntimeException(String message, Exception exception)
    {
        super(message, exception);
    }
}
