package com.selnolia.api.apps.mktAnalytics.identification;

import com.selnolia.api.authentication.Credentialer;
import com.selnolia.api.authentication.CredentialerException;

/**
 * Issues cookie credentials: the identity cookie names the user, the verification cookie holds
 * the obfuscated user key.
 */
public interface ICookieCredentialer extends Credentialer {

  /**
   * The obfuscated form of a value (the verification string of a user key).
   */
  public String obfuscateValue(Long value);

  /**
   * Thrown by authenticate when the verification string does not belong to the user.
   */
  public static class InvalidIdentityException extends CredentialerException {

    private static final long serialVersionUID = 1L;

    public InvalidIdentityException(Credentialer credentialer) {
      super("Invalid identity verification for " + credentialer.getClass().getName());
    }
  }
}
