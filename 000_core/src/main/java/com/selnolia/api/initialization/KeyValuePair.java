/*
 * Holds one fixed key and value pair; toString renders them as "key=value", so key "port" and
 * value "80" print "port=80".
 */
package com.selnolia.api.initialization;

/**
 * A named parameter of an Initable.
 */
public class KeyValuePair {

  private final String m_key;
  private final String m_value;

  public KeyValuePair(String key, String value) {
    m_key = key;
    m_value = value;
  }

  public String getKey() {
    return m_key;
  }

  public String getValue() {
    return m_value;
  }

  public String toString() {
    return m_key + "=" + m_value;
  }
}
