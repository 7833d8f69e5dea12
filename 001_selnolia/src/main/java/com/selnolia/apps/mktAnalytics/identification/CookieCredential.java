/*
 * A credential that also keeps the Credentialer that issued it. The authority credential, bearer
 * and identity go to CredentialImpl. getCookieIdentity reads the identified object for a class
 * back through the inherited getIdentifiedObject.
 */
package com.selnolia.apps.mktAnalytics.identification;

import com.selnolia.api.apps.mktAnalytics.identification.ICookieCredential;
import com.selnolia.api.authentication.Credential;
import com.selnolia.api.authentication.Credentialer;
import com.selnolia.api.authentication.SPIIdentity;
import com.selnolia.authentication.CredentialImpl;

/**
 * The credential of a user identified by the identity cookies, issued by the CookieCredentialer.
 */
public class CookieCredential extends CredentialImpl implements ICookieCredential {

  private static final long serialVersionUID = 1L;

  /**
   * This is set once in the constructor and returned as is by getCredentialer.
   */
  private final Credentialer credentialer;

  public CookieCredential(Credentialer credentialer, Credential authorityCredential, Object bearer,
      SPIIdentity identity) {
    super(authorityCredential, bearer, identity);
    this.credentialer = credentialer;
  }

  public Credentialer getCredentialer() {
    return credentialer;
  }

  public Object getCookieIdentity(Class identifiedBy) {
    return getIdentifiedObject(identifiedBy);
  }
}
