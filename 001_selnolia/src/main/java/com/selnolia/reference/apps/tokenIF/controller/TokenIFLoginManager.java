package com.selnolia.reference.apps.tokenIF.controller;

import com.selnolia.api.authentication.AuthenticationException;
import com.selnolia.api.authentication.Credential;
import com.selnolia.dcm.authentication.LoginManager;
import com.selnolia.reference.apps.tokenIF.BadCredential;
import com.selnolia.reference.apps.tokenIF.TokenCredentialer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Logs users of the tokenIF entry point in with a login name and a token that the token
 * authority confirms (TokenCredentialer).
 */
public class TokenIFLoginManager extends LoginManager {

  private static final Logger log = LogManager.getLogger(TokenIFLoginManager.class);

  private final TokenCredentialer m_credentialer = new TokenCredentialer();

  public TokenIFLoginManager() {
  }

  /**
   * The user's credential, or a BadCredential saying why the token was refused.
   */
  public Credential login(Object session, String namespace, String userName, String token) {
    try {
      return getAuthenticationAPI().login(this, getAuthorityCredential(), m_credentialer, session, namespace, userName, token);
    } catch (AuthenticationException e) {
      log.error("Login failed for " + userName, e);
      return new BadCredential(m_credentialer, getAuthorityCredential(), session, this, e.getMessage());
    }
  }
}
