package com.selnolia.api.appservices.email;

import com.selnolia.api.exception.ICCException;

/**
 * Thrown when the email data dictionary cannot be read.
 */
public class EmailDataLoadException extends ICCException {

  public EmailDataLoadException(Exception exception) {
    super(exception);
  }
}
