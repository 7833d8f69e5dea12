package com.selnolia.dcm.authentication;

import com.selnolia.api.authentication.AuthenticationException;
import com.selnolia.api.authentication.Credential;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Logs users in with a login name and password for the login controllers; the session is the
 * bearer of the user credential.
 */
public class ServletLoginManager extends LoginManager {

  private static final Logger log = LogManager.getLogger(ServletLoginManager.class);

  /**
   * @param owner unused (the controller the manager serves; controllers share one manager)
   */
  public ServletLoginManager(Object owner) {
  }

  /**
   * The user's credential: valid, or carrying the reasons of the failure as notifications; null
   * when the credentialer refuses to authenticate at all.
   */
  public Credential login(Object session, String namespace, String userName, String password) {
    try {
      return getAuthenticationAPI().login(this, getAuthorityCredential(), session, namespace, userName, password);
    } catch (AuthenticationException e) {
      log.error("Login failed for " + userName, e);
      return null;
    }
  }
}
