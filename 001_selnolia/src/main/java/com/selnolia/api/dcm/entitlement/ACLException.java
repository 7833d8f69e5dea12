package com.selnolia.api.dcm.entitlement;

import com.selnolia.api.exception.ICCException;

/**
 * Thrown when an access control list cannot be read, saved or evaluated, or when a user may not
 * change the access settings of an object.
 */
public class ACLException extends ICCException {

  public ACLException() {
    super();
  }

  public ACLException(String message) {
    super(message);
  }

  public ACLException(Exception e) {
    super(e);
  }

  public ACLException(String message, Exception e) {
    super(message, e);
  }
}
