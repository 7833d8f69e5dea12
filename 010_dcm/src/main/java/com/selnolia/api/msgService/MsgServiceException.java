package com.selnolia.api.msgService;

import com.selnolia.api.exception.ICCException;

/**
 * A message could not be sent, or its reply not read.
 */
public class MsgServiceException extends ICCException {

  public MsgServiceException() {
    super();
  }

  public MsgServiceException(String message) {
    super(message);
  }

  public MsgServiceException(Exception exception) {
    super(exception);
  }

  public MsgServiceException(String message, Exception exception) {
    super(message, exception);
  }
}
