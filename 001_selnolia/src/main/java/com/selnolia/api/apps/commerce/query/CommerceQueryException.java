package com.selnolia.api.apps.commerce.query;

import com.selnolia.api.apps.commerce.CommerceException;

/**
 * Thrown when a commerce query cannot be built or run.
 */
public class CommerceQueryException extends CommerceException {

  public CommerceQueryException(String message) {
    super(message);
  }
}
