package com.selnolia.api.apps.appUtils.util;

import java.io.Serializable;

/**
 * One entry of a lookup list: its code and text (a lookup description, a partner name ...).
 */
public class LookupResult implements Serializable {

  private final int m_code;
  private final String m_string;

  public LookupResult(int code, String string) {
    m_code = code;
    m_string = string;
  }

  public int getCode() {
    return m_code;
  }

  public String getString() {
    return m_string;
  }

  public boolean equals(Object o) {
    if (!(o instanceof LookupResult)) {
      return false;
    }
    LookupResult other = (LookupResult) o;
    return m_code == other.m_code && (m_string == null ? other.m_string == null : m_string.equals(other.m_string));
  }

  public int hashCode() {
    return m_code;
  }

  public String toString() {
    return m_code + ":" + m_string;
  }
}
