package com.selnolia.reference.apps.mktMgr.campaigns;

/**
 * Campaign status codes and mailing list types.
 */
public interface CampaignConstants {

  /** Campaign status: being set up, ready to run, running (recipients, then sending), done. */
  public static final Long DISABLED = new Long(10);
  public static final Long ENABLED = new Long(20);
  public static final Long STARTED = new Long(30);
  public static final Long EXECUTING = new Long(40);
  public static final Long EXECUTED = new Long(50);

  /** Mailing list type: made from an uploaded file. */
  public static final Long UPLOAD = new Long(20);
}
