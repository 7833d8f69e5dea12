package com.selnolia.reference.apps.mktMgr.mdf;

/**
 * Status codes of MDF programs, activities and claims (the states of their state machines).
 */
public interface MDFConstants {

  /** Program and activity status: being set up, not yet offered to partners. */
  public static final Long STATUS_IN_CREATION = new Long(10);

  /** Claim status. */
  public static final Long CLM_STATUS_IN_CREATION = new Long(10);
  public static final Long CLM_STATUS_PENDING_APPROVAL = new Long(20);
  public static final Long CLM_STATUS_ALLOCATING_FUNDS = new Long(30);
  public static final Long CLM_STATUS_DENIED = new Long(40);
}
