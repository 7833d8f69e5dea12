package com.selnolia.api.cryptography;

public interface KeyStorePasswordStrategy
{
    /**
     * Gets the password for the KeyStore
     */
    char[] getKeyStorePassword();
    /**
     * Gets the password for any entry identified by 'keyName'
     */
    char[] findKeyPassword( String keyName );

    /**
     * BaseJCEKeyManager passes itself here while it is still being constructed.
     */
    void setKeyManager( KeyManager bjcek );
    KeyManager getKeyManager();
}
