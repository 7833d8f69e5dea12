package com.selnolia.dcm.entitlement.wtcache;

/**
 * The key of an object kept in a WriteThroughCache. Keys of the same object are equal and have
 * the same hash code.
 */
public interface WTCPrimaryKey {

  /**
   * The primary key value of the object.
   */
  public Object getKey();
}
