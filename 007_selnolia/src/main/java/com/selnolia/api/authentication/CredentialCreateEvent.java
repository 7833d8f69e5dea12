package com.selnolia.api.authentication;

/**
 * This interface defines the additional methods available for a credential
 * create event.
 * <p>
 */
public interface CredentialCreateEvent extends AuthenticationEvent {
    /**
     * @return the credential created.
     */
    public Credential getCredential();

}
