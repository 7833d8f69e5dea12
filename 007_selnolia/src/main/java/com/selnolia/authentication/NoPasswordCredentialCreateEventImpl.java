/*
 * A credential-create event for no-password logins. Its logEvent writes only an info message, in
 * place of the base identity lookup and authentication-log entry.
 */
package com.selnolia.authentication;

import com.selnolia.api.authentication.Credential;
import com.selnolia.api.authentication.Credentialer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class NoPasswordCredentialCreateEventImpl extends CredentialCreateEventImpl 
{
  static final Logger LOGGER = LogManager.getLogger(NoPasswordCredentialCreateEventImpl.class);

  public NoPasswordCredentialCreateEventImpl(Credentialer credentialer, 
                                    Credential authorityCredential, Credential credential)
  {
    super(credentialer, authorityCredential, credential);
  }
  
  @Override
  protected void logEvent()
  {
    // This runs from the base constructor and touches only the static logger, so it needs no
    // instance state.
    LOGGER.info("NoPasswordCredential login success");
  }
  
}
