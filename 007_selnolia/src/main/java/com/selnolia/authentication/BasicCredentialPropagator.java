/*
 * Creates a new credential for another bearer by copying the identity, authority credential and
 * credentialer of an existing valid credential. authenticate reads the source credential and its
 * bearer from the criteria map; the five-argument overload builds that map, and propagate applies
 * it to each credential in a collection. Unlike the other credentialers here, it calls no
 * credential authorizer and publishes no event.
 */
package com.selnolia.authentication;

import com.selnolia.api.authentication.Credential;
import com.selnolia.api.authentication.CredentialCollection;
import com.selnolia.api.authentication.CredentialPropagator;
import com.selnolia.api.authentication.Credentialer;
import com.selnolia.api.authentication.CredentialerException;
import com.selnolia.api.authentication.SPIIdentity;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.api.objmgr.ObjMgrException;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A basic <code>CredentialPropagator</code> implementation.  This takes an
 * existing credential, and creates a new credential for another recipient.
 *
 */
@SuppressWarnings("serial")
public class BasicCredentialPropagator extends BasicCredentialer implements CredentialPropagator {
    /**
     * Logger instance 
     */
    private static final Logger LOGGER = LogManager.getLogger(BasicCredentialPropagator.class);    	
    
	public BasicCredentialPropagator() {    
    }

    /**
     * The map is read before any check, so it must not be null; source-credential and
     * source-credential-bearer are the keys the five-argument overload fills in.
     */
    public Credential authenticate(Object authority, Credential authorityCredential, Object bearer, Map credentialCriteria) {
        Credential sourceCredential = (Credential)credentialCriteria.get("source-credential");
        Object sourceCredentialBearer = credentialCriteria.get("source-credential-bearer");
        if (authorityCredential == null || !authorityCredential.isValid(authority)) {
            LOGGER.warn("Bad authority credential:" + authorityCredential + " for authority: " + authority);
            return null;
        }
        if(bearer == null){
            LOGGER.warn("Attempt to authenticate null bearer: " + printMap(credentialCriteria));
            return null;
        }
        // The source credential must be valid for its own source bearer, not for the new bearer.
        if (sourceCredential == null || !sourceCredential.isValid(sourceCredentialBearer)) {
            LOGGER.warn("Bad source credential:" + sourceCredential + " for source: " + sourceCredentialBearer);
            return null;
        }
        // The new credential takes its authority credential and credentialer from the source, so
        // the caller's authorityCredential is only checked for validity and is not stored.
        Credential sourceAuthorityCredential = sourceCredential.getAuthorityCredential();
        SPIIdentity identifiedObject = (SPIIdentity)sourceCredential.getIdentifiedObject(SPIIdentity.class);
        Credentialer sourceCredentialer = sourceCredential.getCredentialer();
        if (LOGGER.isDebugEnabled()){
            LOGGER.debug("Propagating credential: identifiedObject=" + identifiedObject);
        }
        CredentialImpl newCredential = new BasicCredentialPropagatorCredential(sourceAuthorityCredential,
            bearer, identifiedObject, sourceCredentialer);
        return newCredential;
    }

    public Credential authenticate(Object authority, Credential authorityCredential, Object bearer, Credential sourceCredential, Object sourceCredentialBearer) {
        Map map = new HashMap();
        map.put("source-credential", sourceCredential);
        map.put("source-credential-bearer", sourceCredentialBearer);
        return authenticate(authority, authorityCredential, bearer, map);
    }
    
    /**
     * Null entries in the source are skipped, but a null result from authenticate is still passed
     * to add; for example, three entries with one invalid give two credentials and one null.
     */
    public CredentialCollection propagate(Object authority, Credential authorityCredential, Object bearer, CredentialCollection sourceCollection, Object sourceCredentialBearer) {
        try {
            CredentialCollection collection = (CredentialCollection)OMWrapper.getObject(CredentialCollection.class);
            Iterator iterator = sourceCollection.getIterator();
            while(iterator.hasNext()) {
                Credential credential = (Credential)iterator.next();
                if(credential != null) {
                	collection.add(authenticate(authority, authorityCredential, bearer, credential, sourceCredentialBearer));
                }
            }
            return collection;
        } catch (ObjMgrException e) {
            // Failure to get the collection from the object manager is rethrown unchecked as
            // CredentialerException.
            throw new CredentialerException(e);
        }
    }

    /**
     * Holds the credentialer explicitly because it belongs to the source credential, not to this
     * propagator.
     */
    private class BasicCredentialPropagatorCredential extends CredentialImpl {
        private Credentialer m_credentialer;
        public BasicCredentialPropagatorCredential(Credential authorityCredential, Object credentialledObject, SPIIdentity identifiedObject, Credentialer credentialer) {
            super(authorityCredential, credentialledObject, identifiedObject);
            m_credentialer = credentialer;
        }
        public Credentialer getCredentialer() {
            return m_credentialer;
        }
    }
}
