package com.selnolia.api.email;

import com.selnolia.api.exception.ICCException;

/**
 * Thrown when a mail cannot be sent.
 */
public class EmailException extends ICCException {

  public EmailException(String message) {
    super(message);
  }

  public EmailException(String message, Exception e) {
    super(message, e);
  }
}
