package com.selnolia.reference.apps.pricingMgr.cartpricer.rules;

import com.selnolia.api.appservices.rulesEngine.IState;

/**
 * Starts the current supplier's shipping rules from its display charge: shipCharge is set to
 * displayShipCharge and the shipping discounts of the order level rules to 0.
 */
public class SupplierRuleBaseTotalAction extends BasePricingAction {

  public SupplierRuleBaseTotalAction() {
    m_itemName = "cart";
  }

  public void perform(IState state) {
    String supplier = "supplier[" + getCurrentSupplier(state) + "]";
    double display = getDouble(state, supplier, "displayShipCharge");
    setDouble(state, supplier, "ruleBaseShipCharge", display);
    setDouble(state, supplier, "shipCharge", display);
    setDouble(state, supplier, "shipPercentage", 0.0);
    setDouble(state, supplier, "shipDiscountAmount", 0.0);
    setDouble(state, supplier, "couponShipDiscount", 0.0);
  }
}
