package com.selnolia.reference.apps.pricingMgr.cartpricer.rules;

import com.selnolia.api.appservices.rulesEngine.IState;

/**
 * Totals the cart before the order level rules: cart.total is the sum of the lines' extended
 * prices. It also starts the order level discounts, cart.discount (an amount) and cart.percentage
 * (a fraction of the total), at 0 when no rule set them.
 */
public class CartTotalAction extends BasePricingAction {

  public CartTotalAction() {
    m_itemName = "cart";
  }

  public void perform(IState state) {
    int lines = getLineCount(state);
    double total = 0.0;
    for (int i = 0; i < lines; i++) {
      total += getDouble(state, "line[" + i + "]", "extendedPrice");
    }
    setDouble(state, "cart", "total", total);
    getNumeric(state, "cart", "discount");
    getNumeric(state, "cart", "percentage");
  }
}
