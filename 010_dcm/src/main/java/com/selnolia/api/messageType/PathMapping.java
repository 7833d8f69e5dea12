package com.selnolia.api.messageType;

/**
 * A path (JSP) as the catalog gives it, before any locale is applied.
 */
public class PathMapping {

  private final String m_rawMapping;

  public PathMapping(String rawMapping) {
    m_rawMapping = rawMapping;
  }

  public String getRawMapping() {
    return m_rawMapping;
  }

  public String toString() {
    return m_rawMapping;
  }
}
