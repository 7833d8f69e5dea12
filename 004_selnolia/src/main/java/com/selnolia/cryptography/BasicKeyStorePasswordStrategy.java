package com.selnolia.cryptography;

import com.selnolia.api.cryptography.KeyManager;
import com.selnolia.api.cryptography.KeyStorePasswordStrategy;
import com.selnolia.api.preferences.Preferences;

public class BasicKeyStorePasswordStrategy implements KeyStorePasswordStrategy
{
    /** The preference of the keystore password; the build's keystore has the default. */
    public static final String PREF_KEYSTORE_PASSWORD = "com.selnolia.cryptography.keyStorePassword";

    private KeyManager m_keyManager = null;

    public BasicKeyStorePasswordStrategy()
    {
    }

    /**
     * Gets the password for any entry identified by 'keyName'
     */
    public char[] findKeyPassword( String keyName )
    {
        // keyName is ignored, so every entry gets the same value as the keystore itself. Each call
        // returns a new array that the caller may clear.
        return "KEYSTORE_PASSWORD".toCharArray();
    }

    public KeyManager getKeyManager()
    {
        return m_keyManager;
    }

    /**
     * Gets the password for the KeyStore
     */
    public char[] getKeyStorePassword()
    {
        return Preferences.getPreferences().getString(PREF_KEYSTORE_PASSWORD, "KEYSTORE_PASSWORD").toCharArray();
    }


    public void setKeyManager( KeyManager keyManager )
    {
        m_keyManager = keyManager;
    }

}
