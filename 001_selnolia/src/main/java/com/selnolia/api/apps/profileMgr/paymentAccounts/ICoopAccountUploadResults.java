package com.selnolia.api.apps.profileMgr.paymentAccounts;

import java.util.List;

/**
 * The outcome of a coop account upload: the accounts stored and the failed lines with their
 * error codes.
 */
public interface ICoopAccountUploadResults {

  public int getSuccessfulUploadCount();

  /**
   * The failures as Strings "line: error".
   */
  public List getFailures();

  /**
   * Whether the file was missing, invalid or empty.
   */
  public boolean isFileFailure();
}
