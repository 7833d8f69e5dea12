package com.selnolia.api.apps.pricingMgr.cartpricer;

import com.selnolia.api.apps.pricingMgr.PricingCart;

/**
 * Prices a cart: runs the cart pricing rules and coupons against the line items and fills in the
 * discounts, totals and shipping charges.
 */
public interface ICartPricer {

  /**
   * @param cart the cart to price
   * @param checkShipping true if the shipping rules should be run too
   * @return the same cart with its prices updated, or null if it could not be priced
   */
  public PricingCart priceCart(PricingCart cart, boolean checkShipping) throws Exception;
}
