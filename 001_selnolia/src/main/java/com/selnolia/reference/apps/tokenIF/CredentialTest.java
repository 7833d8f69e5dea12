package com.selnolia.reference.apps.tokenIF;

import com.selnolia.api.authentication.Credential;
import com.selnolia.api.authentication.CredentialerException;

import java.util.Map;

/**
 * One step of TokenCredentialer's authentication: null to go on with the next step, a credential
 * (a BadCredential for a failure) to stop with it.
 */
public interface CredentialTest {

  public Credential execute(Object authority, Credential authorityCredential, Object bearer, Map credentialCriteria)
      throws CredentialerException;
}
