package com.selnolia.reference.apps.pricingMgr.cartpricer.rules;

import com.selnolia.api.appservices.rulesEngine.IState;

/**
 * Spreads the current supplier's displayShipCharge over its shipped lines, in proportion to their
 * extended prices: each such line gets a shipCharge, the last one the remainder. The other lines
 * of the supplier get 0.
 */
public class SupplierDisplayToItemShipChargeAction extends BasePricingAction {

  public SupplierDisplayToItemShipChargeAction() {
    m_itemName = "cart";
  }

  public void perform(IState state) {
    String supplierKey = getCurrentSupplier(state);
    String supplier = "supplier[" + supplierKey + "]";
    double charge = getDouble(state, supplier, "displayShipCharge");
    double shippableTotal = getDouble(state, supplier, "supplierShippableTotal");
    int lines = getLineCount(state);
    int last = -1;
    for (int i = 0; i < lines; i++) {
      String line = "line[" + i + "]";
      if (isSupplierLine(state, line, supplierKey) && "true".equals(getText(state, line, "chargeForShipping"))) {
        last = i;
      }
    }
    double given = 0.0;
    for (int i = 0; i < lines; i++) {
      String line = "line[" + i + "]";
      if (!isSupplierLine(state, line, supplierKey)) {
        continue;
      }
      double lineCharge = 0.0;
      if ("true".equals(getText(state, line, "chargeForShipping"))) {
        if (i == last) {
          lineCharge = charge - given;
        } else if (shippableTotal != 0.0) {
          lineCharge = charge * getDouble(state, line, "extendedPrice") / shippableTotal;
        }
      }
      given += lineCharge;
      setDouble(state, line, "shipCharge", lineCharge);
      setDouble(state, line, "shipDiscount", 0.0);
    }
  }
}
