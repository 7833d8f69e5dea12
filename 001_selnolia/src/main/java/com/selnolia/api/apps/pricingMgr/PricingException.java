package com.selnolia.api.apps.pricingMgr;

import com.selnolia.api.exception.ICCException;

/**
 * Raised while importing or handling price data.
 */
public class PricingException extends ICCException {

  public PricingException() {
    super();
  }

  public PricingException(Exception exception) {
    super(exception);
  }
}
