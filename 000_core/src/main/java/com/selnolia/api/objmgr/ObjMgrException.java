package com.selnolia.api.objmgr;

import com.selnolia.api.exception.ICCException;

/**
 * Thrown when the object manager cannot give an object.
 */
public class ObjMgrException extends ICCException {

  public ObjMgrException() {
    super();
  }

  public ObjMgrException(String message) {
    super(message);
  }

  public ObjMgrException(Exception exception) {
    super(exception);
  }

  public ObjMgrException(String message, Exception exception) {
    super(message, exception);
  }
}
