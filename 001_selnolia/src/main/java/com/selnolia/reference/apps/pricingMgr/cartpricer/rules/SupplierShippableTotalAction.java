package com.selnolia.reference.apps.pricingMgr.cartpricer.rules;

import com.selnolia.api.appservices.rulesEngine.IState;

/**
 * Sets the current supplier's supplierShippableTotal: the sum of the extended prices of its lines
 * that are shipped (chargeForShipping "true").
 */
public class SupplierShippableTotalAction extends BasePricingAction {

  public SupplierShippableTotalAction() {
    m_itemName = "cart";
  }

  public void perform(IState state) {
    String supplierKey = getCurrentSupplier(state);
    int lines = getLineCount(state);
    double shippable = 0.0;
    for (int i = 0; i < lines; i++) {
      String line = "line[" + i + "]";
      if (isSupplierLine(state, line, supplierKey) && "true".equals(getText(state, line, "chargeForShipping"))) {
        shippable += getDouble(state, line, "extendedPrice");
      }
    }
    setDouble(state, "supplier[" + supplierKey + "]", "supplierShippableTotal", shippable);
  }
}
