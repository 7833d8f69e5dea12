package com.selnolia.api.apps.profileMgr;

/**
 * Thrown when a partner or user is created with a name (login, partner name) another one already
 * has.
 */
public class CreateObjectExistsException extends ProfileMgrException {

  public CreateObjectExistsException(String message) {
    super(message);
  }

  public CreateObjectExistsException(String message, Exception e) {
    super(message, e);
  }
}
