package com.selnolia.api.apps.pricingMgr;

import com.selnolia.api.exception.ICCException;

/**
 * Raised by the pricing engine and the price check API.
 */
public class PricingEngineException extends ICCException {

  public PricingEngineException() {
    super();
  }

  public PricingEngineException(String message) {
    super(message);
  }

  public PricingEngineException(Exception exception) {
    super(exception);
  }

  public PricingEngineException(String message, Exception exception) {
    super(message, exception);
  }
}
