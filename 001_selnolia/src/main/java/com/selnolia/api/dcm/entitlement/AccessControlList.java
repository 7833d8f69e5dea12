package com.selnolia.api.dcm.entitlement;

/**
 * A stored access control list: who may read (1), write (2), insert (4) and delete (8) the
 * objects it is attached to through their AccessKey.
 */
public interface AccessControlList {

  /**
   * The AccessKey of the list, null for a list not saved yet.
   */
  public Long getKey();

  public String getName();
}
