package com.selnolia.api.apps.leadMgmt;

import com.selnolia.api.exception.ICCException;

/**
 * Thrown when an opportunity (lead detail) cannot be changed; the message is a key of the lead
 * management resource bundle.
 */
public class LeadDetailAPIException extends ICCException {

  public LeadDetailAPIException(String message, Exception exception) {
    super(message, exception);
  }
}
