package com.selnolia.api.accessPolicy;

import java.io.Serializable;

/**
 * A principal a policy names, for example the formal role "Enterprise.Administrator".
 */
public class Principal implements Serializable {

  private final String m_name;
  private final PrincipalType m_type;

  public Principal(String name, PrincipalType type) {
    m_name = name;
    m_type = type;
  }

  public String getPrincipalName() {
    return m_name;
  }

  public PrincipalType getPrincipalType() {
    return m_type;
  }

  public String toString() {
    return m_type + ":" + m_name;
  }
}
