package com.selnolia.dcm.core;

import com.selnolia.api.exception.ICCException;

/**
 * Thrown when an unknown user asks for a message type that needs an entitled user. The front
 * servlet answers it by sending the user to the login page.
 */
public class NeedAuthenticationException extends ICCException {

  public NeedAuthenticationException(String message) {
    super(message);
  }
}
