package com.selnolia.api.apps.pricingMgr.cartpricer;

import com.selnolia.api.apps.pricingMgr.PricingCart;

import java.util.ArrayList;

/**
 * Builds the list of rules (IRule objects) the cart pricer runs for a cart.
 */
public interface IPricingRuleFactory {

  public ArrayList getRules(ICartPricer cartPricer, PricingCart cart, boolean checkShipping) throws Exception;
}
