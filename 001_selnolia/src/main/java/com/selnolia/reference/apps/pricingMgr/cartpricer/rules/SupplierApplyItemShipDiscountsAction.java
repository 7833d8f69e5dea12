package com.selnolia.reference.apps.pricingMgr.cartpricer.rules;

import com.selnolia.api.appservices.rulesEngine.IState;

/**
 * Applies the item level shipping discounts: the current supplier's shipCharge becomes the sum
 * of its lines' shipCharge less their shipDiscount (never below 0 per line).
 */
public class SupplierApplyItemShipDiscountsAction extends BasePricingAction {

  public SupplierApplyItemShipDiscountsAction() {
    m_itemName = "cart";
  }

  public void perform(IState state) {
    String supplierKey = getCurrentSupplier(state);
    int lines = getLineCount(state);
    double charge = 0.0;
    for (int i = 0; i < lines; i++) {
      String line = "line[" + i + "]";
      if (isSupplierLine(state, line, supplierKey)) {
        charge += Math.max(0.0, getDouble(state, line, "shipCharge") - getDouble(state, line, "shipDiscount"));
      }
    }
    setDouble(state, "supplier[" + supplierKey + "]", "shipCharge", charge);
  }
}
