package com.selnolia.api.dispatchAuthorization;

import com.selnolia.api.exception.SelnoliaRuntimeException;

/**
 * Thrown when a user cannot be used for an entitlement decision (for example a user without key).
 */
public class InvalidUserException extends SelnoliaRuntimeException {

  /**
   * @param userLogin the login of the user
   */
  public InvalidUserException(String userLogin) {
    super("Invalid user: " + userLogin);
  }
}
