package com.selnolia.api.caching;

import java.io.Serializable;

/**
 * A cache id that is a String; the String itself is the lookup key.
 */
public class StringCacheId implements ISelnoliaCacheId, Serializable {

  private String m_id = null;

  public StringCacheId(String id) {
    m_id = id;
  }

  public Object getLookupKey() {
    return m_id;
  }

  public String toString() {
    return m_id;
  }
}
