package com.selnolia.api.apps.pricingMgr;

/**
 * A line item that cannot be priced: not filled, or a duplicate in the cart.
 */
public class PricingEngineBadItemException extends PricingEngineException {

  public PricingEngineBadItemException() {
    super();
  }

  public PricingEngineBadItemException(String message) {
    super(message);
  }
}
