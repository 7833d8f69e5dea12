package com.selnolia.dcm.core;

import com.selnolia.api.exception.ICCException;

/**
 * Thrown when a known user asks for a message type none of the user's roles may request.
 */
public class RequestNotEntitledException extends ICCException {

  public RequestNotEntitledException(String message) {
    super(message);
  }
}
