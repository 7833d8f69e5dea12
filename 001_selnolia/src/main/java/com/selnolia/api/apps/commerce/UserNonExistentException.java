package com.selnolia.api.apps.commerce;

/**
 * Thrown when a user that a list refers to no longer exists.
 */
public class UserNonExistentException extends InquiryListAPIException {

  public UserNonExistentException(String message, Exception exception) {
    super(message, exception);
  }
}
