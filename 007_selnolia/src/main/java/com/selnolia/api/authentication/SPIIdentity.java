package com.selnolia.api.authentication;

import java.io.Serializable;

/**
 * This interface defines an SPI (Software Provider Interface) for defining identity
 * in the case of Password based credentialization.  
 * <p>
 * Note all identities have a login name and password.  Only if the identity resides in a namespace that needs the password will the password be used.  Thus an anonymous user could define a password which is anused but passed over.  Likewise a named user might not define the password based upon this concern.
 * 
 */
public interface SPIIdentity extends Serializable {
	/**
	 * Returns the username of this identity
	 */
	public String getLoginName();

	/**
	 * Returns the key of the user record behind this identity, or null if it has none.
	 */
	public Long getIdentityKey();

	/**
	 * Checks if the password provided by the login
	 * process matched the provided password of the identity.
	 * 
	 * @param pass password provided
	 **/
	public boolean isPasswordMatch(String pass);

	/**
	 * get the namesapce in which this identity resides.
	 */
	public SPIAuthenticationNamespace getNamespace();

	/**
	 * Identifies if the login associated with this identity is anonymous
	 * @return true is anonymous
	 */
	public boolean isAnonymous();
}
