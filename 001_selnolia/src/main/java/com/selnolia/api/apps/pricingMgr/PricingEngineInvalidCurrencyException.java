package com.selnolia.api.apps.pricingMgr;

/**
 * The line items of a cart do not share one currency.
 */
public class PricingEngineInvalidCurrencyException extends PricingEngineException {

  public PricingEngineInvalidCurrencyException() {
    super();
  }
}
