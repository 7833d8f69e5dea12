package com.selnolia.cryptography;

import com.selnolia.api.cryptography.AliasService;
import com.selnolia.api.cryptography.CryptoService;
import com.selnolia.api.cryptography.CryptoServiceType;
import com.selnolia.api.cryptography.CryptographyServiceException;
import com.selnolia.api.cryptography.CryptographyServiceMissingCredentialsException;
import com.selnolia.api.cryptography.CryptographyServiceRuntimeException;
import com.selnolia.api.cryptography.KeyManager;
import com.selnolia.api.cryptography.NoSuchServiceException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Name-to-service registry built from the configuration file, with one-time initialization of all
 * services.
 */
public class CryptoServiceConfiguration
{
    private static final Logger LOGGER = LogManager.getLogger(CryptoServiceConfiguration.class);

    private Map m_serviceMap;

    private boolean m_initialized;

    public CryptoServiceConfiguration()
    {
        // Individual get and put calls on this map are synchronized.
        m_serviceMap = Collections.synchronizedMap(new HashMap());
        m_initialized = false;
    }

    /**
     *  Initialize all services with the passed passwords. Runs only once;
     *  services that fail to initialize are logged and skipped.
     * @param passwordMap Map of passwords.
     */
    public void init(final java.util.Map passwordMap)
    {
        // Runs at most once per instance; later calls do nothing even if they pass different
        // passwords.
        if (!m_initialized)
        {
            Iterator iter = new ArrayList(m_serviceMap.values()).iterator();
            while (iter.hasNext())
            {
                CryptoService service = (CryptoService) iter.next();
                try
                {
                    if (LOGGER.isDebugEnabled())
                        LOGGER.debug("Initializing service: " + service.getName());
                    // A service whose init throws one of the two cryptography exceptions is logged
                    // and left uninitialized, and the loop continues.
                    service.init(passwordMap);
                }
                catch (CryptographyServiceRuntimeException e)
                {
                    LOGGER.warn(e);
                }
                catch (CryptographyServiceException e)
                {
                    LOGGER.warn(e);
                }
            }
            // Set even when some services failed, so isInitialized does not mean every service
            // initialized.
            m_initialized = true;
        }
    }

    public boolean isInitialized()
    {
        return m_initialized;
    }

    /**
     * Look up a service by name.
     *
     * @param name Service to find.
     * @return CryptoService or null.
     */
    public CryptoService findService(final String name)
    {
        if (LOGGER.isDebugEnabled())
            LOGGER.debug("findService(" + name + ")");
        CryptoService service = (CryptoService)m_serviceMap.get(name);
        // Resolves one level only. An alias pointing at another alias returns that inner alias,
        // and an alias whose target is missing returns null.
        if ((service != null)
            && (service.getType().equals(CryptoServiceType.ALIAS_SERVICE)))
        {
            AliasService alias = (AliasService) service;
            String originalName = alias.getOriginalServiceName();
            service = (CryptoService) m_serviceMap.get(originalName);
        }
        if ((service != null) && LOGGER.isDebugEnabled())
            LOGGER.debug("findService: found: " + service.getName());
        return service;
    }

    /**
     *
     * @param name name of service to find.
     * @return CryptoService with matching name or null.
     */
    public CryptoService findServicePlain(final String name)
    {
        // No alias resolution; an alias name returns the alias service itself.
        return (CryptoService)m_serviceMap.get(name);
    }

    /**
     * Look up a key manager by name.
     *
     * @param name name of key manager to find.
     * @return corresponding key manager.
     * @throws NoSuchServiceException if no such service, or it is not a key manager.
     */
    public KeyManager findKeyManager(final String name)
    {
        try
        {
            // Goes through findService, so an alias naming a key manager resolves to it.
            KeyManager keyManager = (KeyManager) findService(name);
            if (keyManager == null)
                throw new NoSuchServiceException(name);
            return keyManager;
        }
        catch (ClassCastException e)
        {
            throw new NoSuchServiceException(name, e);
        }
    }

    /**
     * Lookup service by name and return its type.
     *
     * @param name Service name to find.
     * @return CryptoServiceType of corresponding service.
     * @throws NoSuchServiceException if no such service.
     */
    public CryptoServiceType findServiceType(final String name)
    {
        // Does not resolve aliases; for an alias name this returns the alias type.
        CryptoService service = (CryptoService) m_serviceMap.get(name);
        if (service != null)
            return service.getType();
        throw new NoSuchServiceException(name);
    }

    /**
     * Initialize the named key manager with the passed passwords
     * if it is not initialized yet.
     *
     * @param keyManagerName Key manager name to find.
     * @param passwordMap Map of key password.
     * @return Key manager corresponding to name.
     */
    public KeyManager initKeyManager(final String keyManagerName,
                                     final java.util.Map passwordMap)
    {
        try
        {
            // Plain lookup: an alias name is not followed and fails the cast.
            KeyManager keyManager = (KeyManager) m_serviceMap.get(keyManagerName);
            if (keyManager == null)
                throw new NoSuchServiceException(keyManagerName);
            // An already initialized key manager keeps its state, and the passed passwords are
            // ignored.
            if (!keyManager.isInitialized())
                keyManager.init(passwordMap);
            return keyManager;
        }
        catch (ClassCastException e)
        {
            throw new NoSuchServiceException(keyManagerName, e);
        }
        catch (CryptographyServiceMissingCredentialsException e)
        {
            throw new NoSuchServiceException(keyManagerName, e);
        }
    }

    public CryptoService findServiceByTag(final String tag,
                                          final CryptoServiceType cryptoServiceType)
    {
        // Returns the first match in HashMap iteration order, which is unspecified when several
        // services share a tag and type.
        Iterator iter = new ArrayList(m_serviceMap.values()).iterator();
        while (iter.hasNext())
        {
            CryptoService service = (CryptoService) iter.next();
            if ((tag.equals(service.getTag()))
                && (cryptoServiceType.equals(service.getType())))
                return service;
        }
        // Throws instead of returning null when nothing matches.
        throw new NoSuchServiceException(tag);
    }

    public Collection getServiceNames()
    {
        // A live key view backed by the map, not a copy.
        return m_serviceMap.keySet();
    }

    public void putService(String serviceName, CryptoService service)
    {
        m_serviceMap.put(serviceName, service);
    }
}
