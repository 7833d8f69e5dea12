package com.selnolia.reference.apps.pricingMgr.cartpricer.rules;

import com.selnolia.api.appservices.rulesEngine.IState;

/**
 * An order level amount off. A pricing rule adds it to cart.discount; a shipping rule (category
 * 20) adds it to the shipDiscountAmount of the current supplier.
 */
public class CartFlatDiscountAction extends BasePricingAction {

  protected double m_amount = 0.0;

  public CartFlatDiscountAction(double amount) {
    m_itemName = "cart";
    m_amount = amount;
    m_isAbsolute = true;
  }

  public void perform(IState state) {
    double amount = m_amount * getTimesToApply();
    if (m_ruleCategory == 20) {
      String supplier = "supplier[" + getCurrentSupplier(state) + "]";
      setDouble(state, supplier, "shipDiscountAmount", getDouble(state, supplier, "shipDiscountAmount") + amount);
    } else {
      setDouble(state, "cart", "discount", getDouble(state, "cart", "discount") + amount);
    }
    addLineItemDiscountEntry(state, false, amount, 1);
  }
}
