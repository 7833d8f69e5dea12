package com.selnolia.api.exception;

/**
 * Exception of the platform's services (object manager, data services ...).
 */
public class ICCException extends SelnoliaException {

  public ICCException() {
    super();
  }

  public ICCException(String message) {
    super(message);
  }

  public ICCException(Exception exception) {
    super(exception);
  }

  public ICCException(String message, Exception exception) {
    super(message, exception);
  }
}
