/*
 * Long status codes shared by the lead pages. Header codes run from 10 to 40, and opportunity
 * codes from 10 to 70. Because the two sets reuse the same numbers, a code only has meaning
 * together with the lead type. These are Long objects, so compare them with equals.
 */
package com.selnolia.reference.apps.leadMgmt;

/**
 * Status codes of leads (header status) and opportunities (lead detail status).
 */
public interface LeadConstants {

  /** Lead (header) status. */
  public static final Long LEAD_HEADER_STATUS_UNASSIGNED_CODE = new Long(10);
  public static final Long LEAD_HEADER_STATUS_ASSIGNED_CODE = new Long(20);
  public static final Long LEAD_HEADER_STATUS_WORKING_CODE = new Long(30);
  public static final Long LEAD_HEADER_STATUS_CLOSE_CODE = new Long(40);

  /** Opportunity (lead detail) status. */
  public static final Long NEW_LEAD_DETAIL_STATUS = new Long(10);
  public static final Long ACCEPT_LEAD_DETAIL_STATUS = new Long(20);
  public static final Long DECLINED_LEAD_DETAIL_STATUS = new Long(30);
  public static final Long CLOSED_LEAD_DETAIL_STATUS = new Long(40);
  /**
   * LeadPresentationBean counts closed, win and loss (40, 50, 60) all as closed.
   */
  public static final Long CLOSED_LEAD_DETAIL_WIN_STATUS = new Long(50);
  public static final Long CLOSED_LEAD_DETAIL_LOSS_STATUS = new Long(60);
  public static final Long RETRACTED_OPPORTUNITY_STATUS = new Long(70);
}
