package com.selnolia.api.cryptography;

public interface SymmetricEncrypter extends CryptoService
{
    /**
     * Decrypts specified ciphertext and return a String
     * @param ciphertext          String to be decrypted
     * @return                    The decrypted String
     * @exception EncrypterException
     */
    public String decrypt(String ciphertext) throws EncrypterException;

    /**
     * Encrypts specified plaintext String
     * @param plainText           String to be encrypted
     * @return                    The encrypted String
     * @exception EncrypterException
     */
    public String encrypt(String plainText) throws EncrypterException;

    /** Indication whether the ciphertext was created by this service's
        encrypt() method */
    public boolean isEncrypterOf(String ciphertext);

    /** Returns the name of the secret key() */
    public String getKeyName();

    /**
     * Key name, KeyManager, provider and algorithm mirror the arguments that
     * CryptoFactory.addSymmetricEncrypter accepts for a new encrypter.
     */
    public KeyManager getKeyManager();

    public String getProviderName();

    public String getAlgorithmName();
}
