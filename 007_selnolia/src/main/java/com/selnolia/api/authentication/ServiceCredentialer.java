package com.selnolia.api.authentication;

/**
 * Interface for servic/null credentialing.
 * In these credentialing styles no agentlogin taskes place.
 */
public interface ServiceCredentialer extends Credentialer {

	/**
	 * Initiates and invalidates a credential.
	 * In the services model ALL the "work" is done here.
	 * @param requestor - the requesting object
	 */
	public Credential authenticate(Object requestor);

}
