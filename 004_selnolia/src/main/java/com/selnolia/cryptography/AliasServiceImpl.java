/*
 * Implements an alias, a service defined by an XML element whose OriginalName attribute names
 * another configured service. The constructor reads that name and marks the alias initialized at
 * once. init() looks the target up in the same configuration and runs the base init only when the
 * target exists and is not itself an alias. In the other cases it logs a warning and returns
 * without throwing. Because of the early setInitialized(), isInitialized() is already true before
 * init() runs and stays true whatever init() finds.
 */
package com.selnolia.cryptography;

import com.selnolia.api.cryptography.AliasService;
import com.selnolia.api.cryptography.CryptoService;
import com.selnolia.api.cryptography.CryptoServiceType;
import com.selnolia.api.cryptography.CryptographyServiceMissingCredentialsException;
import com.selnolia.api.cryptography.NoSuchServiceException;

import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Element;

public class AliasServiceImpl extends AbstractCryptoService
                              implements AliasService
{
    private String m_originalServiceName;

    private static final Logger LOGGER =
        LogManager.getLogger( AliasServiceImpl.class );

    public AliasServiceImpl( Element definition,
                             CryptoServiceConfiguration config )
    {
        super( definition, config );
        String originalServiceName =
           definition.getAttribute( ATTR_REFERENCED_SERVICE );

        m_originalServiceName = originalServiceName;

        if( LOGGER.isDebugEnabled() )
        {
            LOGGER.debug( "Initializing alias name="
                          + getName()
                          + " orig: " +
                          originalServiceName);
        }

        setInitialized();
    }

    public synchronized void init()
    throws CryptographyServiceMissingCredentialsException
    {
        // The lookup goes through this alias's own configuration, so the target must be defined in
        // the configuration that built the alias.
        CryptoService service = m_config.findService( m_originalServiceName );

        if( service == null )
        {
            LOGGER.warn( "Alias Service(" + getName() + "): "
                            + "referenced service(" + m_originalServiceName
                            + ") not defined" );
        }
        else if( service.getType() == CryptoServiceType.ALIAS_SERVICE )
        {
            // Only one level of aliasing is allowed; the type constants are single shared
            // instances, so == is enough to compare them.
            LOGGER.warn( "Alias Service(" + getName() + "): "
                            + "referenced service(" + m_originalServiceName
                            + ") is an alias, recursion not supported" );
        }
        else
        {
          super.init();
        }
    }

    public void init( Map passwordMap )
    throws CryptographyServiceMissingCredentialsException,
           NoSuchServiceException
    {
      // The password map is ignored, since an alias holds no credentials of its own.
      this.init();
    }

    public CryptoServiceType getType()
    {
        return CryptoServiceType.ALIAS_SERVICE;
    }

    public synchronized String getOriginalServiceName()
    {
        return m_originalServiceName;
    }


    /**
     * Setting a new name does not repeat the checks in init(); call init() again to check the new
     * target.
     */
    public synchronized void setOriginalServiceName( String originalServiceName )
    {
        m_originalServiceName = originalServiceName;
    }


    public String toString()
    {
        StringBuffer buf = new StringBuffer();
        buf.append( super.toString() );
        buf.append( " original=" );
        buf.append( m_originalServiceName );
        return buf.toString();
    }



}
