package com.selnolia.api.apps.pricingMgr.cartpricer;

import com.selnolia.api.apps.pricingMgr.PricingCart;

/**
 * Builds the rule engine state of a cart before the pricing rules run, and copies the results of
 * the rules back into the cart afterwards.
 */
public interface IPricingStateFactory {

  public IPricingState getState(ICartPricer cartPricer, PricingCart cart) throws Exception;

  public void releaseState(IPricingState state, ICartPricer cartPricer, PricingCart cart);
}
