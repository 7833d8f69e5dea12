package com.selnolia.cryptography;

import com.selnolia.api.cryptography.CryptographyServiceConfigurationException;
import com.selnolia.api.cryptography.CryptographyServiceMissingCredentialsException;
import com.selnolia.api.cryptography.KeyManagerException;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchProviderException;

import javax.crypto.SecretKey;

import org.w3c.dom.Element;

/**
 * @participates CryptoServiceConfiguration BaseJCEKeyManager
 *
 * KeyManager soley for verification and decryption app use. Properly
 * configured, no constant users or administrators of the key are required.
 * KeyPasswordStrategy.getKeyPasswords must have correct passwords at hand for
 * working to happen.
 *
 **/
public class ResourceBasedKeyManager extends BaseJCEKeyManager {
    /** Defaults to currently fashionable resource name. */
    private String m_keyStoreResource = "jce.keystore";

    /** Extract the attributes.
     **/
    public ResourceBasedKeyManager(Element definition,
            CryptoServiceConfiguration config) {
        // The superclass reads the shared settings first. KeyStorePath replaces the "jce.keystore"
        // default only when the attribute is present.
        super(definition, config);

        m_keyStoreResource = getXMLAttribute(definition,
                      "KeyStorePath",
                      m_keyStoreResource);
    }

    public ResourceBasedKeyManager(String name, String tag) {
        // This constructor leaves the resource name at its default.
        super(name, tag);
    }

    /** Not supported. Cannot create a key against a key store that can only
     *  be known outside the cryptography service; access to the key is read
     *  only.
     *
     *  @throws KeyManagerException
     **/
    public SecretKey createSecretKey(String keyName,
            String algorithmName)
        throws KeyManagerException {
        // Always throws, and the exception is unchecked rather than the declared
        // KeyManagerException.
        throw new UnsupportedOperationException
            ("Key, \"" + keyName
             + "\" not found. Cannot create resource based key.");
    }

    /**
     * @participates CryptoFactory
     *
     * See comment in KeyManager.init
     *
     * NOTE: Differs from the analogous method in JCEKeyManager in that here
     * the key store is looked up in resources not a flat file.
     **/
    protected void doInit()
        throws CryptographyServiceMissingCredentialsException {
        // Might throw CryptographyServiceMissingCredentialsException.
        char[] keyStorePassword = m_passwordStrategy.getKeyStorePassword();

        // The password is fetched before this check, so missing credentials are reported even when
        // the store is already loaded.
        if (!isInitialized()) {
            try {
                // A name without a leading "/" resolves relative to this class's package.
                InputStream keyStoreStream = getClass().
                      getResourceAsStream(m_keyStoreResource);

                if (keyStoreStream == null) {
                    // Thrown inside the try, so the general catch below wraps it again with the
                    // manager's name.
                    throw new CryptographyServiceConfigurationException
                        ("KeyStore Resource, \"" + m_keyStoreResource
                         + "\", not found.");
                }
                KeyStore keyStore;
                try {
                    keyStore = getKeyStore();

                    keyStore.load(keyStoreStream, keyStorePassword);
                }
                finally {
                    keyStoreStream.close();
                }
                m_keyStore = keyStore;

                // NOTE If user has erred in providing an outrageous KeyStore
                // password, then CryptographyServiceMissingCredentialsException
                // is thrown with cause IOException.
            }
            catch (IOException e) {
                // An IOException from load, such as one caused by a wrong password, is reported as
                // missing credentials.
                throw new CryptographyServiceMissingCredentialsException
                    ("Missing password presumed", e);
            }
            catch (Exception e) {
                throw new CryptographyServiceConfigurationException
                ("Initializing KeyManager " + m_name, e);
            }
            // The manager is marked initialized only after a successful load, so a failed attempt
            // leaves it uninitialized.
            setInitialized();
        }
    }

    /**
     * @return a KeyStore
     *
     * Utility to hide the ugliness of this method from the init rituals.
     **/
    private KeyStore getKeyStore()
        throws KeyStoreException, NoSuchProviderException {

        KeyStore keyStore;

        // "Default" selects the JVM's preferred provider. Any other name must be an installed
        // provider, or NoSuchProviderException results.
        if (!m_providerName.equals("Default")) {
            keyStore = KeyStore.getInstance(m_providerType, m_providerName);
        }
        else {
            keyStore = KeyStore.getInstance(m_providerType);
        }
        return keyStore;
    }
}
