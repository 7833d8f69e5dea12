package com.selnolia.api.cryptography;

/** Thrown if the CryptoFactory cannot find the service requested.*/
public class NoSuchServiceException extends CryptographyServiceRuntimeException
{
    /**
     * Unchecked. The name is quoted in the message, so DES gives: Missing service: "DES".
     */
    public NoSuchServiceException(String serviceName)
    {
        super("Missing service: \"" + serviceName + "\"");
    }

    public NoSuchServiceException(String serviceName, Exception chainedException)
    {
        super("Missing service: \"" + serviceName + "\"", chainedException);
    }
}
