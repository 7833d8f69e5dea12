package com.selnolia.api.authentication;

/**
 * This is a special interface used to divide the logic of
 * authenticating a given credential and propagating that
 * credential if necessary.
 * <p>
 * The model each implementation uses to propagate credentials
 * is left to that implementor.
 */
public interface CredentialPropagator extends Credentialer {

	/**
	 * @property key for storing the source credential (Credential)
	 */
	public static final String PROP_SOURCE_CREDENTIAL = "source-credential";
	/**
	 * @property key from storing the source credential bearer (object)
	 */
	public static final String PROP_SOURCE_CREDENTIAL_BEARER = "source-credential-bearer";

	/**
	 * 
	 * Returns an instance of Credential for all sources for 
	 * which the specified api has received credentials.  The credentials'
	 * validity is confirmed.
	 */
	public Credential authenticate(Object requestor, Credential authorizingCredential, Object targetCredentialBearer, Credential sourceCredential, Object sourceCredentialBearer);

	/**
	 * This method accepts a source collection and returns a collection
	 * of propagated credentials.  In effect it allows a given credential
	 * to be exchanged from the source credential collection into the target credential collection
	 * anything applictable is migrated.
	 */
	public CredentialCollection propagate(Object requestor, Credential authorizingCredential, Object targetCredentialBearer, CredentialCollection sourceCollection, Object sourceCollectionBearer);

}
