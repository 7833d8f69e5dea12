/*
 * Checked exception for a service whose initialization lacks credentials; its only constructor
 * takes a message and a cause.
 */
package com.selnolia.api.cryptography;

public class CryptographyServiceMissingCredentialsException 
                        extends CryptographyServiceException
{
    public CryptographyServiceMissingCredentialsException(String message,
                                                      Exception exception)
    {
        super(message, exception);
    }
}
