package com.selnolia.api.authentication;

/**
 * Generic structure for a uthentication namespace.
 * This interface describes the minimum structure of a namespace
 * within which identities may operate.  This interface is
 * extended by the system in order to support different styles
 * of authentication.
 */
public interface SPIAuthenticationNamespace {

	/**
	 * Attempts to locate the identity based upon the username provided.
	 * Only those usernames supplied by the namespace owner are routed
	 * to this method.
	 * 
	 * @param userName 
	 * @return An identity declaration that matches the supplied username and password.
	 * @note the identity naked login is important so it can be remapped to an identity key later on - don't addd namespace since it might need to be stripped off.
	 * 
	 */
	public SPIIdentity getNamedIdentity(String userName);

	/**
	 * Returns the identity to use for anonymous users?
	 * @return an anonymous identity declaration.
	 */
	public SPIIdentity getAnonymousIdentity();

	/**
	 * Check to see if the namespace is policy managed or not. If it is returns true
	 */
	public boolean isManagedByPasswordPolicy();
}
