/*
 * Shared base for key managers backed by a Java KeyStore. Construction takes the provider type,
 * provider name and password strategy from a KeyManager XML element, or directly from arguments.
 * It leaves m_keyStore null, and both init methods only call the subclass's doInit().
 * findSecretKey refuses to run until a subclass has set the store. It then asks the strategy for
 * the entry's password and reads the key from the store.
 */
package com.selnolia.cryptography;

import com.selnolia.api.cryptography.CryptoServiceType;
import com.selnolia.api.cryptography.CryptographyServiceConfigurationException;
import com.selnolia.api.cryptography.CryptographyServiceMissingCredentialsException;
import com.selnolia.api.cryptography.KeyManager;
import com.selnolia.api.cryptography.KeyManagerException;
import com.selnolia.api.cryptography.KeyStorePasswordStrategy;

import java.security.KeyStore;
import java.util.Map;

import javax.crypto.SecretKey;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Element;

public abstract class BaseJCEKeyManager extends AbstractCryptoService
                                        implements KeyManager
{

    /** Log4J Logger */
    private static final Logger m_log =
        LogManager.getLogger(BaseJCEKeyManager.class);

    protected String m_providerName = DEFAULT_PROVIDER;

    protected String m_providerType = DEFAULT_PROVIDER_TYPE;

    /**
     * This field is final, so each constructor assigns it exactly once.
     */
    protected final KeyStorePasswordStrategy m_passwordStrategy;

    /**
     * This class never assigns the store; until a subclass does, isReady() is false and
     * findSecretKey throws.
     */
    protected KeyStore m_keyStore = null;

    public BaseJCEKeyManager(Element element, CryptoServiceConfiguration config)
    {
        super(element, config);

        String elementName = element.getNodeName();
        // The base constructor has already read Name, Tag and Description, but an element with any
        // other tag, such as SymmetricEncrypter, is rejected here.
        if (!ELEM_KEY_MANAGER.equals(elementName))
        {
            throw new CryptographyServiceConfigurationException(
                "Unexpected Tag: expected " + ELEM_KEY_MANAGER + ", found " + elementName);
        }

        // Field initializers have run by this point, so an absent ProviderType keeps JCEKS and an
        // absent ProviderName keeps Default.
        m_providerType =
            getXMLAttribute(element, ATTR_PROVIDER_TYPE, m_providerType);

        m_providerName =
            getXMLAttribute(element, ATTR_PROVIDER_NAME, m_providerName);

        try
        {
            // The null default lets an absent attribute be detected, so this case throws before
            // any class loading.
            String passwordStrategyClassname =
                getXMLAttribute(element, ATTR_PASSWORD_STRATEGY, null);

            if (passwordStrategyClassname == null)
            {
                throw new CryptographyServiceConfigurationException(
                    "Initializing service: " + m_name + ", missing attribute " + ATTR_PASSWORD_STRATEGY);
            }

            // The named class must be loadable, have an accessible no-argument constructor and
            // implement KeyStorePasswordStrategy; a class of another type fails the cast with a
            // ClassCastException that the catches below do not wrap.
            Class passwordStrategyClass =
                Class.forName(passwordStrategyClassname);

            m_passwordStrategy =
                (KeyStorePasswordStrategy) passwordStrategyClass.newInstance();

            m_passwordStrategy.setKeyManager(this);
        }
        catch (InstantiationException e)
        {
            // Each reflection failure is rethrown unchecked with the service name, which stops
            // construction of this manager.
            throw new CryptographyServiceConfigurationException("Initializing service: " + m_name, e);
        }
        catch (IllegalAccessException e)
        {
            throw new CryptographyServiceConfigurationException("Initializing service: " + m_name, e);
        }
        catch (ClassNotFoundException e)
        {
            throw new CryptographyServiceConfigurationException("Initializing service: " + m_name, e);
        }

    }

    /**
     * Create a Key Manager using the basic password strategy, the default
     * provider and no associated KeyStore. The init() method must be called in
     * order to associate this Key Manager with a KeyStore.
     */
    public BaseJCEKeyManager(String name, String tag)
    {
        super(name, tag);

        // With no XML, the strategy reads passwords from preferences, and the provider fields keep
        // their defaults.
        m_passwordStrategy = new BasicKeyStorePasswordStrategy();
        m_passwordStrategy.setKeyManager(this);
    }

    public BaseJCEKeyManager(String name,
                             String tag,
                             KeyStorePasswordStrategy passwordStrategy,
                             String providerName,
                             String providerType)
    {
        super(name, tag);

        // Unlike the other two constructors, this one does not call setKeyManager on the given
        // strategy.
        m_passwordStrategy = passwordStrategy;

        m_providerName = providerName;
        m_providerType = providerType;
    }

    public synchronized void init() throws CryptographyServiceMissingCredentialsException
    {
        // Both init variants delegate to doInit() and ignore any credential map; key passwords
        // come from the strategy instead.
        doInit();
    }

    public synchronized void init(Map credentialMap) throws CryptographyServiceMissingCredentialsException
    {
        doInit();
    }

    public CryptoServiceType getType()
    {
        return CryptoServiceType.KEY_MANAGER;
    }

    /**
     * Get a key from the manager's KeyStore using the KeyStore
     * entry's associated password.
     */
    public SecretKey findSecretKey(String keyName)
        throws KeyManagerException
    {
        // -----------------------------------------------
        // Let's see if we're even initialized
        // -----------------------------------------------
        if( isReady() == false )
        {
            // This check runs before the strategy or store is touched, so an unloaded manager
            // gives this message instead of a NullPointerException.
            throw new KeyManagerException("KeyManager " + getName()
                                           + " uninitialized or initialization failed");
        }

        try
        {
            char[] keyPassword =
                m_passwordStrategy.findKeyPassword(keyName);

            // KeyStore.getKey returns null when no entry has that alias, so the caller gets null
            // as the interface promises; an entry that is not a SecretKey fails the cast and is
            // wrapped below.
            SecretKey key =
                (SecretKey) m_keyStore.getKey(keyName, keyPassword);
            return key;
        }
        catch(Exception e)
        {
            // Any failure, such as a wrong password or an unloaded KeyStore, is wrapped as a
            // checked exception that names the key.
            throw new KeyManagerException("Retrieving key: " + keyName, e);
        }
    }

    public abstract SecretKey createSecretKey(String keyName, String keyPassword)
        throws KeyManagerException;

    public boolean isReady()
    {
        return( m_keyStore != null );

    }

    /**
     * Runs under the lock held by either init method; throwing the checked exception is how a
     * subclass reports missing credentials.
     */
    protected abstract void doInit()
                             throws CryptographyServiceMissingCredentialsException;

    protected KeyStorePasswordStrategy getPasswordStrategy()
    {
        return m_passwordStrategy;
    }
}
