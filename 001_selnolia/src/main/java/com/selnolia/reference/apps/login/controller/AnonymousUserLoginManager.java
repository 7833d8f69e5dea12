package com.selnolia.reference.apps.login.controller;

import com.selnolia.api.authentication.AuthenticationException;
import com.selnolia.api.authentication.Credential;
import com.selnolia.dcm.authentication.LoginManager;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Logs the anonymous user of a namespace in for AnonymousUserLoginController.
 */
public class AnonymousUserLoginManager extends LoginManager {

  private static final Logger log = LogManager.getLogger(AnonymousUserLoginManager.class);

  public AnonymousUserLoginManager() {
  }

  /**
   * The credential of the namespace's anonymous user, null when there is none.
   */
  public Credential attemptLogin(Object session, String namespace) {
    try {
      return getAuthenticationAPI().loginAnonymously(this, getAuthorityCredential(), session, namespace);
    } catch (AuthenticationException e) {
      log.error("Login failed for " + namespace, e);
      return null;
    }
  }
}
