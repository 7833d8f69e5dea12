package com.selnolia.api.cryptography;

import java.util.Collection;
import java.util.HashSet;

/**
 * This class enumerates the possible types of encryption services
 * supported by the CryptoFactory. It is essentially an
 * "implementable" implementation of the enumerated type pattern
 * described in "Effective Java," by Josh Bloch.
 */
public class CryptoServiceType
{
    /** SymmetricEncrypter interface */
    public final static CryptoServiceType SYMMETRIC_ENCRYPTER =
        new CryptoServiceType(SymmetricEncrypter.class, "Symmetric Encrypter");

    /** Digester interface */
    public final static CryptoServiceType DIGESTER =
        new CryptoServiceType(Digester.class, "Digester");

    /** KeyManager interface */
    public final static CryptoServiceType KEY_MANAGER =
        new CryptoServiceType(KeyManager.class, "Key Manager");

    /** AliasServie interface */

    public final static CryptoServiceType ALIAS_SERVICE =
        new CryptoServiceType( AliasService.class, "Alias" );

    /** Main interface implemented by this CryptoService's type */
    private final Class m_baseClass;

    /**
     * Human-readable name, displayed to users interacting
     * with the administration tools and in the XML configuration file.
     */
    private final String m_name;

    /** Collection of all supported CryptoService */
    private final static Collection CRYPTO_SERVICES = new HashSet();
    /**
     * Must stay after the CRYPTO_SERVICES declaration. Static initializers run in text order, and
     * before that declaration the set would still be null.
     */
    static
    {
        CRYPTO_SERVICES.add(SYMMETRIC_ENCRYPTER);
        CRYPTO_SERVICES.add(DIGESTER);
        CRYPTO_SERVICES.add(KEY_MANAGER);
        CRYPTO_SERVICES.add( ALIAS_SERVICE );
    }

    /**
     * Private, so the four constants above are the only instances.
     */
    private CryptoServiceType(Class myClass, String name)
    {
        m_baseClass = myClass;
        m_name = name;
    }

    public Class getBaseClass()
    {
        return m_baseClass;
    }

    public String getName()
    {
        return m_name;
    }

    public Collection getCryptoServices()
    {
        // Returns a copy so callers cannot change the shared set.
        return new HashSet(CRYPTO_SERVICES);
    }

    public String toString()
    {
        return getName();
    }

    /**
     * Equality and hashCode both use the display name. Two types with the same name therefore
     * compare equal whatever their base class.
     */
    public boolean equals(Object o)
    {
        if( o == null || o instanceof CryptoServiceType == false)
            return false;

        CryptoServiceType cryptoServiceType = (CryptoServiceType) o;
        return this.toString().equals(cryptoServiceType.toString());
    }

    public int hashCode()
    {
        return this.toString().hashCode();
    }
}
