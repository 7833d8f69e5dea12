package com.selnolia.dcm.authentication;

import com.selnolia.api.authentication.AuthenticationAPI;
import com.selnolia.api.authentication.AuthenticationFactory;
import com.selnolia.api.authentication.Credential;
import com.selnolia.api.authentication.CredentialerException;
import com.selnolia.api.authentication.ServiceCredentialer;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.api.objmgr.ObjMgrException;

/**
 * Base of the login managers of the web program. A login manager is the authority that asks the
 * authentication API for user credentials: it holds a service credential of its own, issued to it
 * because its class is named in the preference com.selnolia.authentication.authority-list.
 */
public abstract class LoginManager {

  private Credential m_authorityCredential = null;

  /**
   * This manager's service credential; a new one is asked for when the last one is no longer
   * valid.
   *
   * @throws CredentialerException when no service credential is issued to this class
   */
  protected synchronized Credential getAuthorityCredential() {
    if (m_authorityCredential == null || !m_authorityCredential.isValid(this)) {
      ServiceCredentialer credentialer;
      try {
        credentialer = (ServiceCredentialer) OMWrapper.getObject(ServiceCredentialer.class);
      } catch (ObjMgrException e) {
        throw new CredentialerException("Configuration failure: cannot obtain ServiceCredentialer: " + e);
      }
      m_authorityCredential = credentialer.authenticate(this);
      if (m_authorityCredential == null) {
        throw new CredentialerException(getClass().getName() + " is not in the authority-list");
      }
    }
    return m_authorityCredential;
  }

  protected AuthenticationAPI getAuthenticationAPI() {
    return AuthenticationFactory.getAuthenticationFactory().getImpl();
  }
}
