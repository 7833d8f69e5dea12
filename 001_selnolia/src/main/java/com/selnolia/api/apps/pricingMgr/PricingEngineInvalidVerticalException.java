package com.selnolia.api.apps.pricingMgr;

/**
 * The line items of a cart do not share one vertical market.
 */
public class PricingEngineInvalidVerticalException extends PricingEngineException {

  public PricingEngineInvalidVerticalException() {
    super();
  }
}
