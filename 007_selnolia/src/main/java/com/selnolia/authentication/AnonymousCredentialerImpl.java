/*
 * Issues credentials bound to a namespace's anonymous identity once the authority credential is
 * valid and authorized to create. authenticate runs its checks in order, then calls
 * getAnonymousIdentity, which consults a static per-namespace cache and on a miss asks the
 * namespace factory through retrieveAnonymousIdentity. Each credential reports this credentialer
 * as its owner, and a create event goes to the listeners before the credential is returned.
 */
package com.selnolia.authentication;

import com.selnolia.api.authentication.AnonymousCredentialer;
import com.selnolia.api.authentication.Credential;
import com.selnolia.api.authentication.Credentialer;
import com.selnolia.api.authentication.SPIAuthenticationNamespace;
import com.selnolia.api.authentication.SPICredentialAuthorizer;
import com.selnolia.api.authentication.SPIIdentity;
import com.selnolia.api.authentication.SPINamespaceFactory;

import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Credentialer implementation for anonymous identity
 */
@SuppressWarnings("serial")
public class AnonymousCredentialerImpl extends BasicCredentialer implements AnonymousCredentialer {
	
	static final Logger LOGGER = LogManager.getLogger(AnonymousCredentialerImpl.class);
	
	/**
	 * Shared by every instance and keyed by the NameSpace string; in this class it is read and
	 * written only under the class lock in getAnonymousIdentity.
	 */
	protected static HashMap ANONYMOUS_IDENTITY_MAP = new HashMap();
	
	public AnonymousCredentialerImpl() {}
	
	public Credential authenticate(Object authority, Credential authorityCredential, Object bearer) {
		// The empty criteria map has no NameSpace entry, so with getNamespace as shown the
		// identity lookup yields null and this overload returns null once the earlier checks pass.
		return authenticate(authority, authorityCredential, bearer, new HashMap());
	}
	
	public Credential authenticate(Object authority, Credential authorityCredential, Object bearer, Map credentialCriteria) {
		
		// Each failed check returns null without publishing an event; the authority is checked
		// before the bearer, so an invalid authority is reported even when the bearer is null.
		if(authorityCredential == null || !authorityCredential.isValid(authority)) {
			LOGGER.warn("Bad authority credential:" + authorityCredential + " for authority: " + authority);
			return null;
		}
		
		SPICredentialAuthorizer credentialAuthorizer = InternalObjectFactory.getCredentialAuthorizer();
		boolean verified = credentialAuthorizer.verifyCredentialerAuthority(authority, authorityCredential, this, "create");
		if(!verified){
			LOGGER.warn("Authority not authorized to create credential: " + printMap(credentialCriteria));
			return null;
		}

		if(bearer == null){
			LOGGER.warn("Attempt to authenticate null bearer: " + printMap(credentialCriteria));
			return null;
		}
		
		SPIIdentity anonymousIdentity = getAnonymousIdentity(credentialCriteria);
		if(anonymousIdentity == null){
			LOGGER.warn("Attempted to get anonymous identity. Namespace doesn't support this: " + getNamespace(credentialCriteria));
			return null;
		}
		CredentialImpl credential = new AnonymousCredential(authorityCredential, bearer, anonymousIdentity);
		
		publishEvent(new AnonymousCredentialCreateEventImpl(this, authorityCredential, credential));
		
		return credential;
	}
	
	/**
	 * Returns the anonymous identity for the requested namespace, caching it per namespace.
	 */
	protected synchronized SPIIdentity getAnonymousIdentity(Map credentialCriteria) {
		// The class lock is needed because the cache is static; the method's instance lock alone
		// would let two instances use the map at once.
		synchronized(AnonymousCredentialerImpl.class) {
			String ns = getNamespace(credentialCriteria);
			if(ns == null) return null;
			
			SPIIdentity anonymousIdentity = (SPIIdentity) ANONYMOUS_IDENTITY_MAP.get(ns);
			
			if(anonymousIdentity != null) return anonymousIdentity;
			
			anonymousIdentity = retrieveAnonymousIdentity(credentialCriteria);
			
			// Only non-null identities are cached, so a namespace without an anonymous identity is
			// asked again on every call.
			if(anonymousIdentity != null) {
				ANONYMOUS_IDENTITY_MAP.put(ns, anonymousIdentity);
			}
			
			return anonymousIdentity;
		}
	}
	
	protected SPIIdentity retrieveAnonymousIdentity(Map credentialCriteria) {
		SPINamespaceFactory namespaceFactory = InternalObjectFactory.getNamespaceFactory();
		SPIAuthenticationNamespace namespace = namespaceFactory.findNamespace(credentialCriteria);
		SPIIdentity anonymousIdentity = namespace.getAnonymousIdentity();
		return anonymousIdentity;
	}
	
	/**
	 * A null map yields null; the value is cast, so a NameSpace entry that is not a String throws
	 * ClassCastException.
	 */
	protected String getNamespace(Map credentialCriteria) {
		if(credentialCriteria == null) return null;
		return (String) credentialCriteria.get("NameSpace");
	}
	
	private class AnonymousCredential extends CredentialImpl {
		
		public AnonymousCredential(Credential authorityCredential, Object credentialledObject, SPIIdentity identifiedObject) {
			super(authorityCredential, credentialledObject, identifiedObject);
		}
		
		public Credentialer getCredentialer() {
			return AnonymousCredentialerImpl.this;
		}
		
	}

}
