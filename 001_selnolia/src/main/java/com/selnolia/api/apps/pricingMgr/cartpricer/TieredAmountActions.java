package com.selnolia.api.apps.pricingMgr.cartpricer;

import com.selnolia.api.appservices.rulesEngine.IAction;

/**
 * A tier of a cart total rule: the action applies from the given cart total on.
 */
public class TieredAmountActions {

  private double cartTotalPrice;
  private IAction action;

  public TieredAmountActions(double cartTotalPrice, IAction action) {
    this.cartTotalPrice = cartTotalPrice;
    this.action = action;
  }

  public double getCartTotalPrice() {
    return cartTotalPrice;
  }

  public IAction getAction() {
    return action;
  }
}
