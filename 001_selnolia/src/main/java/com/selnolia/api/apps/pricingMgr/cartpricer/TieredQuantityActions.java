package com.selnolia.api.apps.pricingMgr.cartpricer;

import com.selnolia.api.appservices.rulesEngine.IAction;

/**
 * A tier of an item quantity rule: the action applies from the given quantity of the SKU on.
 */
public class TieredQuantityActions {

  private int skuTotalQty;
  private IAction action;

  public TieredQuantityActions(int skuTotalQty, IAction action) {
    this.skuTotalQty = skuTotalQty;
    this.action = action;
  }

  public int getSkuTotalQty() {
    return skuTotalQty;
  }

  public IAction getAction() {
    return action;
  }
}
