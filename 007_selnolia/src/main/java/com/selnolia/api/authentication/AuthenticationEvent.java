package com.selnolia.api.authentication;

/**
 * This generic interface defines the common attributes for an authentication
 * event.  
 * <p>
 * Each authentication event normally has two credentials associated with it.
 * The primary credential is that which is associated with the event.
 * For example, when a new credential is created the new credential is returned
 * through this interface.
 * <p>
 * It is also possible to associated a credential with the authority who issued
 * the authentication event request.
 */
public interface AuthenticationEvent {
	/** Credentialer which created this event */
    public Credentialer getCredentialer();
    /** Credential authorizing the creation of this event */
    public Credential getAuthorityCredential();

}
