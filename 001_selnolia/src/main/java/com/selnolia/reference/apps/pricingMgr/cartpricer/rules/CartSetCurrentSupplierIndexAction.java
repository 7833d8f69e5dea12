package com.selnolia.reference.apps.pricingMgr.cartpricer.rules;

import com.selnolia.api.appservices.rulesEngine.IState;

/**
 * Makes a supplier the one the following supplier (shipping) actions work on.
 */
public class CartSetCurrentSupplierIndexAction extends BasePricingAction {

  private String m_supplierKey;

  public CartSetCurrentSupplierIndexAction(String supplierKey) {
    m_itemName = "cart";
    m_supplierKey = supplierKey;
  }

  public void perform(IState state) {
    getString(state, "cart", "currentSupplierIndex").getProperty().setValue(m_supplierKey);
  }
}
