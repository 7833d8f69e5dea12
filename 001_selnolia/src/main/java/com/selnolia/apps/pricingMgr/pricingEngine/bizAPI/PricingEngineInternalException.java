package com.selnolia.apps.pricingMgr.pricingEngine.bizAPI;

import com.selnolia.api.apps.pricingMgr.PricingEngineException;

/**
 * A run time problem inside the pricing engine (data access, object lookup, rules).
 */
public class PricingEngineInternalException extends PricingEngineException {

  public PricingEngineInternalException(String message) {
    super(message);
  }

  public PricingEngineInternalException(Exception exception) {
    super(exception);
  }
}
