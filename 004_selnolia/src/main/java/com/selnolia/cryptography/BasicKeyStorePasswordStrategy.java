package com.selnolia.cryptography;

import com.selnolia.api.cryptography.KeyManager;
import com.selnolia.api.cryptography.KeyStorePasswordStrategy;
import com.selnolia.api.preferences.Preferences;

public class BasicKeyStorePasswordStrategy implements KeyStorePasswordStrategy
{
    /** The preference of the keystore password; the build's keystore has the default. */
    public static final String PREF_KEYSTORE_PASSWORD = "com.selnolia.cryptography.keyStorePassword";

    /** The preference of an entry's password is this prefix and the entry's name. */
    public static final String PREF_KEY_PASSWORD = "com.selnolia.cryptography.keyPassword.";

    private KeyManager m_keyManager = null;

    public BasicKeyStorePasswordStrategy()
    {
    }

    /**
     * Gets the password for any entry identified by 'keyName'
     */
    public char[] findKeyPassword( String keyName )
    {
        // An entry without a preference of its own gets the keystore's password, as keytool gives
        // it. Each call returns a new array that the caller may clear.
        String password = Preferences.getPreferences().getString(PREF_KEY_PASSWORD + keyName, null);
        return (password != null) ? password.toCharArray() : getKeyStorePassword();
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
