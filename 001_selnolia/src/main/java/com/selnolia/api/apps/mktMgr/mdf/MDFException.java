package com.selnolia.api.apps.mktMgr.mdf;

import com.selnolia.api.exception.ICCException;

/**
 * Thrown by the market development fund (MDF) services: programs, approval requests, claims.
 */
public class MDFException extends ICCException {

  public MDFException(String message) {
    super(message);
  }

  public MDFException(Exception exception) {
    super(exception);
  }

  public MDFException(String message, Exception exception) {
    super(message, exception);
  }
}
