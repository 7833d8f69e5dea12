package com.selnolia.api.cryptography;

/**
 * A general exception indicating some fatal error occurred with the
 * Cryptographic service configuration file. This exception is thrown
 * when the conflict isn't exactly some file corruption (which results
 * in a CryptographyServiceConfigFileException) but rather a logical
 * error. e.g. A mapping exists for a CryptoService that doesn't exists,
 * or some supposedly unique names appear more than once.
 *
 */
public class CryptographyServiceConfigurationException
            extends CryptographyServiceRuntimeException
{
    Exception m_chainedException = null;

    /**
     * Unchecked, so service constructors can throw it without declaring it.
     */
    public CryptographyServiceConfigurationException(String message)
    {
        super(message);
    }

    /**
     * The cause travels through the standard RuntimeException chain and is read back with
     * getCause().
     */
    public CryptographyServiceConfigurationException(String message, 
                                            Exception chainedException)
    {
        super(message, chainedException);
    }
}
