/*
 * Failure in reading, building or exchanging XML messages; the two-argument form keeps the cause.
 */
package com.selnolia.dcm.messaging;

import com.selnolia.api.exception.ICCException;

public class MessagingException extends ICCException {

  public MessagingException(String message) {
    super(message);
  }

  public MessagingException(String message, Exception exception) {
    super(message, exception);
  }
}
