package com.selnolia.dcm.messaging;

/**
 * The message service refused the login carried by a message.
 */
public class LoginInvalidException extends MessagingException {

  public LoginInvalidException(String message) {
    super(message);
  }
}
