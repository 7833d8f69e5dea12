package com.selnolia.dcm.core;

/**
 * Thrown by controllers and dispatchers when a request cannot be served.
 */
public class ControllerException extends SelnoliaServletException {

  public ControllerException(String message) {
    super(message);
  }

  public ControllerException(Exception exception) {
    super(exception);
  }

  public ControllerException(String message, Exception exception) {
    super(message, exception);
  }
}
