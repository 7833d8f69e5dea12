package com.selnolia.api.authentication;

import com.selnolia.authentication.InternalObjectFactory;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class provides access to the global Authentication API.
 * <p>
 * Usage Example:
 * <code>
 * AuthenticationFactory f = AuthenticationFactory.getAuthenticationFactory();<br>
 * AuthenticationAPI api = f.getImpl();<br>
 * ...
 * api.<some-method>();
 * </code>
 */
public class AuthenticationFactory {
	private static final Logger logger = LogManager.getLogger(AuthenticationFactory.class);

	/**
	 * This is set only inside the synchronized getter, so all threads share one factory once it
	 * exists.
	 */
	private static AuthenticationFactory m_factory = null;

	private AuthenticationAPI m_authImpl = null;

	/**
	 * Returns the shared factory instance, creating it on first use.
	 */
	public static synchronized AuthenticationFactory getAuthenticationFactory() {
		if (m_factory == null) {
			m_factory = new AuthenticationFactory();
		}
		return m_factory;
	}

	/**
	 * Constructor for use only by internal Selnolia modules.
	 */
	public AuthenticationFactory() {
		// The constructor is public, so each direct new builds a separate factory with its own
		// lookup; getAuthenticationFactory() shares one.
		m_authImpl = InternalObjectFactory.getAuthenticationAPIImpl();
	}

	/**
	 * Access the default implementation of the authentication API.
	 */
	public AuthenticationAPI getImpl() {
		// This returns whatever was fetched at construction and never fetches again.
		return m_authImpl;
	}
}
