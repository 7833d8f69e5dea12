package com.selnolia.api.initialization;

import com.selnolia.api.exception.SelnoliaException;

/**
 * Thrown when the program cannot be started as the init file says.
 */
public class InitManagerException extends SelnoliaException {

  public InitManagerException(String message) {
    super(message);
  }

  public InitManagerException(Exception exception) {
    super(exception);
  }
}
