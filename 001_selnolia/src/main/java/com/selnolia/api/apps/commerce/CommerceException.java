/*
 * Base of the commerce exceptions: InquiryListAPIException and CommerceQueryException extend it,
 * and each constructor hands its message, cause or both to ICCException.
 */
package com.selnolia.api.apps.commerce;

import com.selnolia.api.exception.ICCException;

/**
 * Thrown by the commerce (inquiry list) services.
 */
public class CommerceException extends ICCException {

  public CommerceException(String message) {
    super(message);
  }

  public CommerceException(Exception exception) {
    super(exception);
  }

  public CommerceException(String message, Exception exception) {
    super(message, exception);
  }
}
