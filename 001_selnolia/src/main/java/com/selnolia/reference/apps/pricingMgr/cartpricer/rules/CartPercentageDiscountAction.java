package com.selnolia.reference.apps.pricingMgr.cartpricer.rules;

import com.selnolia.api.appservices.rulesEngine.IState;

/**
 * An order level percentage discount (the percentage a fraction, 0.1 for ten percent). A pricing
 * rule adds it to cart.percentage; a shipping rule (category 20) adds it to the shipPercentage of
 * the current supplier.
 */
public class CartPercentageDiscountAction extends BasePricingAction {

  protected double m_percentage = 0.0;

  public CartPercentageDiscountAction(double percentage) {
    m_itemName = "cart";
    m_percentage = percentage;
    m_isAbsolute = false;
  }

  public void perform(IState state) {
    if (m_ruleCategory == 20) {
      String supplier = "supplier[" + getCurrentSupplier(state) + "]";
      double base = getDouble(state, supplier, "shipChargeDiscountable");
      setDouble(state, supplier, "shipPercentage", getDouble(state, supplier, "shipPercentage") + m_percentage * getTimesToApply());
      addLineItemDiscountEntry(state, false, base * m_percentage * getTimesToApply(), 1);
    } else {
      double total = getDouble(state, "cart", "total");
      setDouble(state, "cart", "percentage", getDouble(state, "cart", "percentage") + m_percentage * getTimesToApply());
      addLineItemDiscountEntry(state, false, total * m_percentage * getTimesToApply(), 1);
    }
  }

  protected double getPercentage() {
    return m_percentage;
  }
}
