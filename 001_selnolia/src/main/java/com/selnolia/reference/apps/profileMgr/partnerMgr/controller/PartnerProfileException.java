package com.selnolia.reference.apps.profileMgr.partnerMgr.controller;

import com.selnolia.api.exception.ICCException;

/**
 * Thrown when the partner profile pages cannot load or save a partner.
 */
public class PartnerProfileException extends ICCException {

  public PartnerProfileException() {
    super();
  }

  public PartnerProfileException(String message) {
    super(message);
  }

  public PartnerProfileException(Exception e) {
    super(e);
  }

  public PartnerProfileException(String message, Exception e) {
    super(message, e);
  }
}
