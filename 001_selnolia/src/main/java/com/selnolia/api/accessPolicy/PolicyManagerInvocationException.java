package com.selnolia.api.accessPolicy;

import com.selnolia.api.exception.SelnoliaRuntimeException;

/**
 * Thrown when an access service cannot evaluate a resource.
 */
public class PolicyManagerInvocationException extends SelnoliaRuntimeException {

  public PolicyManagerInvocationException(String message) {
    super(message);
  }

  public PolicyManagerInvocationException(String message, Exception e) {
    super(message, e);
  }
}
