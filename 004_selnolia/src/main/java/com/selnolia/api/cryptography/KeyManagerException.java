/*
 * Checked exception for key lookup or creation failures, with or without a wrapped cause.
 */
package com.selnolia.api.cryptography;

public class KeyManagerException extends CryptographyServiceException
{
    public KeyManagerException( String message, Exception exception )
    {
        super(message, exception);
    }

    public KeyManagerException( String message )
    {
        super(message);
    }
}
