package com.selnolia.api.cryptography;

import javax.crypto.SecretKey;

public interface KeyManager extends CryptoService
{
    /**
     * Find a secret key that this KeyManager manages. Return null if this
     * KeyManager does not manage a key with the specified keyName
     */
    SecretKey findSecretKey(String keyName)
        throws KeyManagerException;

    /**
     * Like findSecretKey, it reports failures as the checked KeyManagerException.
     */
    SecretKey createSecretKey(String keyName, String keyPassword)
        throws KeyManagerException;
}
