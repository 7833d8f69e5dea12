package com.selnolia.api.cryptography;

import com.selnolia.api.objmgr.OMFactory;
import com.selnolia.api.objmgr.ObjManager;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Abstract because getInstance() asks the object manager for whatever implementation is registered
 * under CryptoFactory.class.
 */
public abstract class CryptoFactory
{
  /** Log4J logger */
  private static final Logger m_log =
                       LogManager.getLogger(CryptoFactory.class);

  /**
   * Shared instance, created lazily by getInstance() under the class lock. It stays null only if
   * creation failed before assignment.
   */
  private static CryptoFactory m_instance = null;

  /** Password generating strategies keyed by path to the key stores
      they'll be used with */
  protected Map m_passwordMap = null;

  /** Suggest a standard filename for configuration files***/
  protected final static String CONFIG_FILENAME = "CryptographyService.xml";

  protected CryptoFactory() {}


/************************************************************
    Singleton Methods
************************************************************/

    /** Factory method that returns default, running instance */
    public static synchronized CryptoFactory getInstance()
    {
        if(m_instance == null)
        {
            try
            {
                ObjManager om = OMFactory.getObjManager();
                // Assigned before init() runs. If init throws, this uninitialized instance is kept
                // and returned on every later call, and init is not tried again.
                m_instance =
                      (CryptoFactory) om.getObject(CryptoFactory.class);
                // Starts from an empty, mutable password map. init() keeps this same map as
                // m_passwordMap.
                m_instance.init( new HashMap() );
            }
            catch(CryptographyServiceConfigurationException csce)
            {
                // The configuration exception is unchecked and a subclass of Exception, so it must
                // be caught before the general handler. Both handlers only log.
                m_log.error("Failure instantiating CryptoFactory singleton",
                            csce);
            }
            catch(Exception ex)
            {
                m_log.error("Failure instantiating CryptoFactory singleton",
                            ex);
            }
        }
        // May be null when the object manager lookup or the cast failed, so callers must check for
        // null.
        return m_instance;
    }

    /**
     * initialize the factory, potentially
     * loading crypto service providers and creating keystore streams,
     * the config parameters are optional.
     * @param passwordMap A map of KeyStorePasswordStratgy objects,
     * keyed by KeyStore filename. This aids in the instantiation
     * of KeyManagers that have no strategy explicitly specified
     * in the configuration file.
     */
    public final synchronized void init(Map passwordMap)
      throws CryptographyServiceMissingCredentialsException
    {
      // Stored before doInit so the subclass can already read m_passwordMap. The method is final
      // so subclasses cannot skip this step.
      m_passwordMap = passwordMap;
      doInit(passwordMap);
    }
    /** Subclass's initialization methods, invoked by this object
        from <code>init()</code>.
    */
    public abstract void doInit(Map passwordMap)
      throws CryptographyServiceMissingCredentialsException;

    /** Returns true if this factory has been initialized and is ready
        for use. */
    public abstract boolean isInitialized();


/*******************************************************
    Crypto Service Finders
*******************************************************/


    /**
     * Return the named Digestion service
     * @param name      Name of digester service
     * @exception NoSuchServiceException Requested service not found
     * @return The requested <code>Digester</code> instance
     */
    public abstract Digester findDigester(String name)
      throws NoSuchServiceException;

    /**
     * Return the named SymmetricEncrypter service
     * @param name      Name of encrypter service
     * @return      The requested <code>SymmetricEncrypter</code> instance
     * @exception NoSuchServiceException Requested service not found
     */
    public abstract SymmetricEncrypter findSymmetricEncrypter(String name)
      throws NoSuchServiceException;


/********************************************************
    Crypto Service Creation methods
********************************************************/

    /**
     * Adds an alias for a specific crypography service
     */
    public abstract void setAlias( String aliasName,
                                   String originalName );


    /** Adds a Digester CryptoService to this CryptoFactory.
      @return Newly instantiated service
    */
    public abstract Digester addDigesterService();

    public abstract KeyManager addKeyManagerService();

    public abstract void addSymmetricEncrypter(String name,
                                     Class executableClass,
                                     String algorithm,
                                     KeyManager keyManager,
                                     String keyName,
                                     String providerName,
                                     String providerType);


/*******************************************************
    Key Managers
*******************************************************/

    /**
     * Find the requested KeyManager.
     * A KeyManager is a CryptoService that is capable of
     * retrieving keys from KeyStores.
     * @exception NoSuchServiceException No such KeyManager exists or there is
     * no default non-initialized KeyManager available
     */
    public abstract KeyManager findKeyManager(String name)
      throws NoSuchServiceException;
    public abstract KeyManager initKeyManager(String name, Map passwordMap)
      throws NoSuchServiceException;


/*******************************************************
    General methods
*******************************************************/

    public abstract CryptoServiceType findServiceType(String name)
      throws NoSuchServiceException;

    public abstract Collection getServiceNames();

    /**
     * Retrieve a CryptoService from the configuration file if necessary,
     * but <u>don't</u> call <code>init()</code>.
     * Assume that all KeyManagers and Symmetric Encrypters
     * declared in the configuration file already exist.
     * @param name The name of the desired service as declared in the
     * configuration file
     * @return The CryptoService or null if no mapping exists in the
     * configuration file
     */
    public abstract CryptoService findService(String name);

    /**
     * Hypothetically the same as findService(), we need to be able to
     * get at uninitialized cryptographic services in order to initialize
     * cryptographic providers.
     */
    public abstract CryptoService findServicePlain(String name);

    /** Find a <code>CryptographicService</code> with the desired
     * tag and type. Throws a NoSuchServiceException if no requested service
     * is found
     * @exception NoSuchServiceException
     */
    public abstract CryptoService findServiceByTag(String tag,
                                          CryptoServiceType cryptoServiceType)
      throws NoSuchServiceException;


}
