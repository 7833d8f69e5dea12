package com.selnolia.api.appservices.email;

import com.selnolia.api.exception.SelnoliaException;

/**
 * Thrown when no email is registered for an event.
 */
public class EmailDataNotFoundException extends SelnoliaException {

  public EmailDataNotFoundException(String message) {
    super(message);
  }
}
