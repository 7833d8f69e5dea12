/*
 * Hands out the authentication log service: findAuthenticationLog writes a debug message and then
 * builds a fresh AuthenticationLogImpl.
 */
package com.selnolia.reference.authentication;

import com.selnolia.api.authentication.SPIAuthenticationLog;
import com.selnolia.api.authentication.SPIAuthenticationLogFactory;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * AuthenticationLogFactory
 * 
 */
public class AuthenticationLogFactory implements SPIAuthenticationLogFactory {

	/**
	 * LOGGER
	 */
	private static final Logger LOGGER = LogManager.getLogger(AuthenticationLogFactory.class);

	public SPIAuthenticationLog findAuthenticationLog() {
		LOGGER.debug("findAuthenticationLog");
		// A new instance is returned on every call, so callers share no log object.
		return new AuthenticationLogImpl();
	}
}
