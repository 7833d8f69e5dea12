package com.selnolia.reference.apps.tokenIF;

import com.selnolia.api.authentication.Credential;
import com.selnolia.api.authentication.Credentialer;
import com.selnolia.api.authentication.PolicyCheckResult;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * The credential of a failed token authentication: never valid, identifies nobody, and carries
 * the cause of the failure (also as a PolicyCheckResult notification).
 */
public class BadCredential implements Credential, Serializable {

  private final Credentialer m_credentialer;
  private final Credential m_authorityCredential;
  private final Object m_bearer;
  private final Object m_source;
  private final Object m_errorCause;
  private final Date m_time = new Date();
  private final Map m_artifacts = new HashMap();
  private final ArrayList m_notifications = new ArrayList();

  /**
   * @param credentialer the credentialer that refused
   * @param authorityCredential the credential of the authority that asked
   * @param bearer the object the credential was asked for
   * @param source the object that found the failure
   * @param errorCause why it failed
   */
  public BadCredential(Credentialer credentialer, Credential authorityCredential, Object bearer, Object source,
      Object errorCause) {
    m_credentialer = credentialer;
    m_authorityCredential = authorityCredential;
    m_bearer = bearer;
    m_source = source;
    m_errorCause = errorCause;
    m_notifications.add(new PolicyCheckResult(PolicyCheckResult.FIELD_NA, PolicyCheckResult.RESULT_FIELD_VALUE_INVALID,
        getErrorMessage()));
  }

  public String getErrorMessage() {
    return String.valueOf(m_errorCause);
  }

  public Object getSource() {
    return m_source;
  }

  public boolean hasNotifications() {
    return true;
  }

  public ArrayList getNotifications() {
    return m_notifications;
  }

  public boolean isValid(Object requestor) {
    return false;
  }

  public void invalidate() {
  }

  public Credential getAuthorityCredential() {
    return m_authorityCredential;
  }

  public Credentialer getCredentialer() {
    return m_credentialer;
  }

  public Object getIdentifiedObject(Class identifiedBy) {
    return null;
  }

  public Date getCredentialTime() {
    return m_time;
  }

  public Object getCredentialArtifact(String key) {
    return m_artifacts.get(key);
  }

  public Map getCredentialArtifacts() {
    return m_artifacts;
  }

  public void putCredentialArtifact(String key, Object obj) {
    m_artifacts.put(key, obj);
  }

  public String toString() {
    return "BadCredential(" + getErrorMessage() + ", bearer " + m_bearer + ")";
  }
}
