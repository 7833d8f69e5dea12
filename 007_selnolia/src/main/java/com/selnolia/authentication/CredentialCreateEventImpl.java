/*
 * Records that a credentialer has issued a credential. It holds the issuing credentialer, the new
 * credential and the authority credential that allowed it. Building an instance also writes an
 * audit entry through logEvent. The base logEvent maps the credential's identity to a Long key and
 * logs a login-success event, using an unknown-identity marker when no identity maps.
 */
package com.selnolia.authentication;

import com.selnolia.api.authentication.AuthenticationConstants;
import com.selnolia.api.authentication.ConfigurationException;
import com.selnolia.api.authentication.Credential;
import com.selnolia.api.authentication.CredentialCreateEvent;
import com.selnolia.api.authentication.Credentialer;
import com.selnolia.api.authentication.SPIAuthenticationLog;
import com.selnolia.api.authentication.SPIAuthenticationLogFactory;
import com.selnolia.api.authentication.SPIIdentity;
import com.selnolia.api.authentication.SPIIdentityMapper;
import com.selnolia.api.authentication.SPIIdentityMapperFactory;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.api.objmgr.ObjMgrException;

import java.util.GregorianCalendar;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CredentialCreateEventImpl implements CredentialCreateEvent
{
		
    static final Logger LOGGER = LogManager.getLogger(CredentialCreateEventImpl.class);

     /**
     * The credential used to authorize the creation of {@linkplain #getCredential}. 
     */
    private final Credential m_authorityCredential;
    
    private final Credentialer m_credentialer;

	private final Credential m_credential;

    public CredentialCreateEventImpl(Credentialer credentialer, 
                                Credential authorityCredential, Credential credential)
    {
        // All three fields are set before logEvent runs, because the base logEvent reads
        // m_credential. A subclass override of logEvent also runs here, from inside this
        // constructor.
        m_credential = credential;
        m_authorityCredential = authorityCredential;
        m_credentialer = credentialer;
        logEvent();
    }
    
    /**
     * Returns the credential used to authorize the creation of {@linkplain 
     * #getCredential}.
     */
    @Override
    public Credential getAuthorityCredential()
    {
        return m_authorityCredential;
    }
    
    @Override
    public Credentialer getCredentialer()
    {
        return m_credentialer;
    }
    
    /**
     * Returns the credential.
     */
    @Override
    public Credential getCredential()
    {
        return m_credential;
    }

    /**
     * This is called once, from the constructor. The base version dereferences m_credential, so
     * the credential must be non-null.
     */
    protected void logEvent()
    {
        SPIAuthenticationLogFactory logFactory = InternalObjectFactory.getAuthenticationLogFactory();
        SPIAuthenticationLog log = logFactory.findAuthenticationLog();
        SPIIdentity identifiedObject = (SPIIdentity) m_credential.getIdentifiedObject(SPIIdentity.class);
        try
        {
            SPIIdentityMapperFactory factory = (SPIIdentityMapperFactory) 
                                                   OMWrapper.getObject(SPIIdentityMapperFactory.class);
            // The mapper registered for Long turns the SPIIdentity into the key that the audit log
            // records.
            SPIIdentityMapper identityMapper = factory.getInstance(Long.class);
            if (identifiedObject != null)
            {
              Long key = (Long) identityMapper.getMappedObject(identifiedObject);
              log.logEvent(AuthenticationConstants.AE_LOGIN_SUCCESS, key,
                            new GregorianCalendar(), AuthenticationConstants.AUTH_RESULT_SUCCESS);
            }
            else 
            {
              // When the credential maps to no SPIIdentity, the event is still logged as a
              // success, with AUTH_UNKNOWN_IDENTITY in place of a key.
              log.logEvent(AuthenticationConstants.AE_LOGIN_SUCCESS, AuthenticationConstants.AUTH_UNKNOWN_IDENTITY,
                            new GregorianCalendar(), AuthenticationConstants.AUTH_RESULT_SUCCESS);              
            }
        }
        catch (ObjMgrException e)
        {
            // An object manager lookup failure is rethrown as ConfigurationException, so
            // constructing the event fails as well.
            throw new ConfigurationException(e);
        }
    }
}
