/*
 * Value key wrapping a Long group key, so cached groups can be looked up by value. Null keys are
 * allowed.
 */
package com.selnolia.dcm.entitlement;

import com.selnolia.dcm.entitlement.wtcache.WTCPrimaryKey;

import java.io.Serializable;

/**
 * The key of a group in the group cache: its GroupKey.
 */
public class GroupKey implements WTCPrimaryKey, Serializable {

  private final Long m_key;

  public GroupKey(Long key) {
    m_key = key;
  }

  public Long getKey() {
    return m_key;
  }

  public boolean equals(Object o) {
    // Two null keys are equal and hash to 0, so a null-keyed entry can still be found in a map.
    return (o instanceof GroupKey) && (m_key == null ? ((GroupKey) o).m_key == null : m_key.equals(((GroupKey) o).m_key));
  }

  public int hashCode() {
    return m_key == null ? 0 : m_key.hashCode();
  }

  public String toString() {
    return "GroupKey[" + m_key + "]";
  }
}
