package com.selnolia.reference.apps.tokenIF.controller;

import com.selnolia.api.exception.ICCException;

/**
 * Thrown when a user cannot be logged in through the tokenIF entry point.
 */
public class TokenIFLoginException extends ICCException {

  public TokenIFLoginException(String message) {
    super(message);
  }
}
