/*
 * Checked exception for failed encryption or decryption; both constructors wrap a cause, one with
 * a message.
 */
package com.selnolia.api.cryptography;

public class EncrypterException extends CryptographyServiceException
{
    public EncrypterException(Exception cause)
    {
        super(cause);
    }

    public EncrypterException(String message, Exception cause)
    {
        super(message, cause);
    }
}
