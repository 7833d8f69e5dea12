package com.selnolia.api.accessPolicy;

import java.io.Serializable;

/**
 * A kind of principal, for example "FormalRole"; each kind has its qualifier service.
 */
public class PrincipalType implements Serializable {

  private final String m_name;

  public PrincipalType(String name) {
    m_name = name;
  }

  public String getName() {
    return m_name;
  }

  public boolean equals(Object o) {
    return (o instanceof PrincipalType) && m_name.equals(((PrincipalType) o).m_name);
  }

  public int hashCode() {
    return m_name.hashCode();
  }

  public String toString() {
    return m_name;
  }
}
