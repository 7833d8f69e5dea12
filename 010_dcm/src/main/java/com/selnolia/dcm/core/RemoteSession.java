/*
 * Keeps one user's login at a distributor system, keyed by the distributor key; user,
 * authenticator and id are set after construction. It is Serializable so it can be kept in the
 * session, and only the key can be read back here.
 */
package com.selnolia.dcm.core;

import java.io.Serializable;

/**
 * Login of the current user at a distributor's system, kept in the session.
 */
public class RemoteSession implements Serializable {

  /**
   * Every field starts null; the no-argument constructor leaves even the key null until
   * setDistributorKey is called.
   */
  protected Long m_distributorKey = null;
  protected String m_user = null;
  protected String m_authenticator = null;
  protected Long m_id = null;

  public RemoteSession() {
  }

  public RemoteSession(Long distributorKey) {
    m_distributorKey = distributorKey;
  }

  public Long getDistributorKey() {
    return m_distributorKey;
  }

  public void setDistributorKey(Long distributorKey) {
    m_distributorKey = distributorKey;
  }

  public void setUser(String user) {
    m_user = user;
  }

  public void setAuthenticator(String authenticator) {
    m_authenticator = authenticator;
  }

  public void setId(Long id) {
    m_id = id;
  }
}
