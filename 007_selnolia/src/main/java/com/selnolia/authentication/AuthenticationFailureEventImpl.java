package com.selnolia.authentication;

import com.selnolia.api.authentication.AuthenticationConstants;
import com.selnolia.api.authentication.AuthenticationFailureEvent;
import com.selnolia.api.authentication.ConfigurationException;
import com.selnolia.api.authentication.Credential;
import com.selnolia.api.authentication.Credentialer;
import com.selnolia.api.authentication.SPIAuthenticationLog;
import com.selnolia.api.authentication.SPIAuthenticationLogFactory;
import com.selnolia.api.authentication.SPIIdentity;
import com.selnolia.api.authentication.SPIIdentityMapper;
import com.selnolia.api.authentication.SPIIdentityMapperFactory;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.api.objmgr.ObjMgrException;

import java.util.ArrayList;
import java.util.GregorianCalendar;

/**
 * An authentication event for credential failure.  You can query this for the list of problems associated 
 * with the failure.
 */
public class AuthenticationFailureEventImpl implements AuthenticationFailureEvent {
    /**
     * The credential affected by this event
     */
    private final Credential        m_credential;
    /**
     * The authority credential for this event
     */
    private final Credential        m_authorityCredential;
    /**
     * The credentialer involved.
     */
    private final Credentialer m_credentialer;

    /**
     * Constuct an event instance.
     * @param credentialer The credentialer involved.
     * @param authorityCredential The authority credential for this event
     * @param credential The credential affected by this event.
     */
    public AuthenticationFailureEventImpl(Credentialer credentialer, Credential authorityCredential, Credential credential)
    {
        m_credential = credential;
        m_authorityCredential = authorityCredential;
        m_credentialer = credentialer;
        // Runs in the constructor, after the fields are assigned, because it reads m_credential.
        // Creating this event writes the failure to the authentication log even if the event is
        // never published.
        this.logEvent();
    }

    public Credential getAuthorityCredential() {
        return m_authorityCredential;
    }

    public Credentialer getCredentialer() {
        return m_credentialer;
    }

    public ArrayList getNotifications() {
        return m_credential.getNotifications();
    }
    
    private void logEvent(){
    	//write the event to the log
        SPIAuthenticationLogFactory lf = InternalObjectFactory.getAuthenticationLogFactory();
        SPIAuthenticationLog l = lf.findAuthenticationLog();
    	
        SPIIdentity identifiedObject = (SPIIdentity) m_credential.getIdentifiedObject(SPIIdentity.class);
        
        try {
            SPIIdentityMapperFactory idFact = (SPIIdentityMapperFactory) OMWrapper.getObject(SPIIdentityMapperFactory.class);
            SPIIdentityMapper idMapper = idFact.getInstance(Long.class);
            // The id is logged only when an identity exists. Otherwise the unknown-identity
            // constant is logged in its place, so a missing identity still produces a failure
            // entry.
            if(identifiedObject != null){
                Long id = (Long) idMapper.getMappedObject(identifiedObject);
                l.logEvent(AuthenticationConstants.AE_LOGIN_FAIL, id, new GregorianCalendar(), AuthenticationConstants.AUTH_RESULT_FAILURE);
            } else {
            	l.logEvent(AuthenticationConstants.AE_LOGIN_FAIL, AuthenticationConstants.AUTH_UNKNOWN_IDENTITY, new GregorianCalendar(), AuthenticationConstants.AUTH_RESULT_FAILURE);
            }
        } catch (ObjMgrException e) {
            // An object-manager lookup failure surfaces from the constructor as a
            // ConfigurationException.
            throw new ConfigurationException(e);
        }    	
    }
}
