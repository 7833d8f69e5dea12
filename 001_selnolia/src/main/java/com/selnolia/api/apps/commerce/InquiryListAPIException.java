package com.selnolia.api.apps.commerce;

/**
 * Thrown when an inquiry list (cart) operation fails. Besides its message it may carry an error
 * code (a resource key such as CMGT_E_LIST_NOT_MODIFIABLE) that callers test to tell causes apart.
 */
public class InquiryListAPIException extends CommerceException {

  public InquiryListAPIException(String message) {
    super(message);
  }

  public InquiryListAPIException(Exception exception) {
    super(exception);
  }

  public InquiryListAPIException(String message, Exception exception) {
    super(message, exception);
  }

  /** The error code, or null when none was set. */
  public String getError() {
    return error;
  }

  public void setError(String error) {
    this.error = error;
  }

  private String error = null;
}
