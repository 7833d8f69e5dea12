/*
 * Immutable authentication event recording that a credentialer refused to credential a bearer. It
 * holds the credentialer, the authority's credential and the rejected bearer, each set once in the
 * constructor and returned by its getter. QualifyingServiceCredentialer publishes it with a null
 * authority credential.
 */
package com.selnolia.authentication;

import com.selnolia.api.authentication.AuthenticationEvent;
import com.selnolia.api.authentication.Credential;
import com.selnolia.api.authentication.Credentialer;

public class ServiceCredentialDenyEvent implements
  AuthenticationEvent
{
  private final Credential m_authorityCredential;
  private final Credentialer m_credentialer;
  private final Object m_bearer;

  public ServiceCredentialDenyEvent(Credentialer credentialer,
                                    Credential authorityCredential,
                                    Object bearer){

    m_credentialer = credentialer;
    m_authorityCredential = authorityCredential;
    m_bearer = bearer;
  }


  public Credential getAuthorityCredential(){
    return m_authorityCredential;
  }


  public Credentialer getCredentialer(){
    return m_credentialer;
  }


  public Object getBearer(){
    return m_bearer;
  }
}
