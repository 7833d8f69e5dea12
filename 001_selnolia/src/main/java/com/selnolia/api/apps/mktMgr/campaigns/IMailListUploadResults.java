package com.selnolia.api.apps.mktMgr.campaigns;

/**
 * The outcome of a mailing list upload.
 */
public interface IMailListUploadResults {

  /** Whether a list was made, with at least one member. */
  public boolean uploadSucceeded();

  /** The key of the list made; null when none. */
  public Long getMailingListKey();
}
