package com.selnolia.reference.apps.pricingMgr.cartpricer.rules;

import com.selnolia.api.appservices.rulesEngine.IState;

/**
 * Totals the cart after the order level rules: cart.postOrderLevelRulesTotal = total - (total x
 * percentage + discount). Order level coupons work from this total.
 */
public class CartPostOrderRulesTotalAction extends BasePricingAction {

  public CartPostOrderRulesTotalAction() {
    m_itemName = "cart";
  }

  public void perform(IState state) {
    double total = getDouble(state, "cart", "total");
    double orderDiscount = total * getDouble(state, "cart", "percentage") + getDouble(state, "cart", "discount");
    setDouble(state, "cart", "postOrderLevelRulesTotal", total - orderDiscount);
  }
}
