package com.selnolia.api.apps.profileMgr;

import com.selnolia.api.exception.ICCException;

/**
 * Thrown by the partner and user managers (profile manager).
 */
public class ProfileMgrException extends ICCException {

  public ProfileMgrException() {
    super();
  }

  public ProfileMgrException(String message) {
    super(message);
  }

  public ProfileMgrException(Exception e) {
    super(e);
  }

  public ProfileMgrException(String message, Exception e) {
    super(message, e);
  }
}
