/*
 * Signals that a credential was created for an anonymous identity, reusing the general
 * credential-create event and supplying its own logging step.
 */
package com.selnolia.authentication;

import com.selnolia.api.authentication.Credential;
import com.selnolia.api.authentication.Credentialer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Event implementation for when a credential is created for an anonymous identity.
 */
@SuppressWarnings("serial")
public class AnonymousCredentialCreateEventImpl extends CredentialCreateEventImpl {
	
	static final Logger LOGGER = LogManager.getLogger(AnonymousCredentialCreateEventImpl.class);
	
	
	public AnonymousCredentialCreateEventImpl(Credentialer propagator, Credential authorityCredential, Credential newCredential) {
		super(propagator, authorityCredential, newCredential);
	}
	
	/**
	 * Writes only a fixed info line, with no identity or bearer detail in the message.
	 */
	protected void logEvent(){
		LOGGER.info("Anonymous login success");
		return;
	}
}
