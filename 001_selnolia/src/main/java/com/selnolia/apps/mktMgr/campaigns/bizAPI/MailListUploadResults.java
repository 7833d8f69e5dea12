package com.selnolia.apps.mktMgr.campaigns.bizAPI;

import com.selnolia.api.apps.mktMgr.campaigns.IMailListUploadResults;

import java.util.ArrayList;
import java.util.List;

/**
 * The outcome of a mailing list upload: the list made, the members stored, and the lines that
 * failed with their error (a key of the campaign resource bundle, or a message).
 */
public class MailListUploadResults implements IMailListUploadResults {

  private String mailingListName = null;

  private Long mailingListKey = null;

  private int successCount = 0;

  private boolean fileNotFound = false;

  private int fileErrorCode = 0;

  private final List failedLines = new ArrayList();

  private final List failedErrors = new ArrayList();

  public void recordSuccessfulMemberUpload() {
    successCount++;
  }

  public void recordFailedMemberUpload(String errorCode, Long lineNumber) {
    failedErrors.add(errorCode);
    failedLines.add(lineNumber);
  }

  public void recordFileNotFound() {
    fileNotFound = true;
  }

  /**
   * @param errorCode the processor's code (MailListFileProcessor.EMPTY_FILE ...)
   */
  public void recordInvalidOrEmptyFile(int errorCode) {
    fileErrorCode = errorCode;
  }

  public boolean uploadSucceeded() {
    return !fileNotFound && fileErrorCode == 0 && successCount > 0 && mailingListKey != null;
  }

  public int getSuccessCount() {
    return successCount;
  }

  public int getFailureCount() {
    return failedLines.size();
  }

  /** The line numbers (Long) of the failed members, in file order. */
  public List getFailedLines() {
    return failedLines;
  }

  /** The error of each failed line, in the order of getFailedLines. */
  public List getFailedErrors() {
    return failedErrors;
  }

  public boolean isFileNotFound() {
    return fileNotFound;
  }

  public int getFileErrorCode() {
    return fileErrorCode;
  }

  public String getMailingListName() {
    return mailingListName;
  }

  public void setMailingListName(String mailingListName) {
    this.mailingListName = mailingListName;
  }

  public Long getMailingListKey() {
    return mailingListKey;
  }

  public void setMailingListKey(Long mailingListKey) {
    this.mailingListKey = mailingListKey;
  }
}
