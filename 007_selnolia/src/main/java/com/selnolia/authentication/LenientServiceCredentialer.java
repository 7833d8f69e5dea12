package com.selnolia.authentication;

import com.selnolia.api.authentication.Credential;
import com.selnolia.api.authentication.Credentialer;
import com.selnolia.api.authentication.SPIIdentity;
import com.selnolia.api.authentication.ServiceCredentialer;

import java.util.Map;

/**
 * A Lenient Service credential implementation.  One where authentication
 * always succeeds.
 */
public class LenientServiceCredentialer extends BasicCredentialer implements ServiceCredentialer
{

  @Override
  public Credential authenticate(Object bearer)
  {
    CredentialImpl credential = new LeniantServiceCredential(null, bearer, null);
    publishEvent( new CredentialCreateEventImpl(this, null, credential));
    return credential;
  }

  @Override
  public Credential authenticate(Object authority, Credential authorityCredential, Object bearer, Map credentialCriteria)
  {
    return authenticate(bearer);
  }

  /**
   * Credential issued by the lenient service credentialer.
   */
  private class LeniantServiceCredential extends CredentialImpl
  {
    /**
     * Creates a credential from the specified inputs.
     * @param credentialledObject attached to the credential
     * @param identifiedObject authenticated by the credentialer
     */
    public LeniantServiceCredential(Credential authorityAuthority, Object credentialledObject, SPIIdentity identifiedObject)
    {
      super(authorityAuthority, credentialledObject, identifiedObject);
    }

    /**
     * Gets the credentialer that issued this credential.
     * @return The Credentialer.
     */
    @Override
    public Credentialer getCredentialer()
    {
      return LenientServiceCredentialer.this;
    }
  }

}
