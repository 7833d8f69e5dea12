package com.selnolia.api.caching;

import java.io.Serializable;

/**
 * A cache id that is a Long; the Long itself is the lookup key.
 */
public class LongCacheId implements ISelnoliaCacheId, Serializable {

  private Long m_id = null;

  public LongCacheId(Long id) {
    m_id = id;
  }

  public Object getLookupKey() {
    return m_id;
  }

  public String toString() {
    return String.valueOf(m_id);
  }
}
