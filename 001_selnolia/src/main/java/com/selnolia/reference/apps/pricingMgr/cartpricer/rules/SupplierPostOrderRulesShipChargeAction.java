package com.selnolia.reference.apps.pricingMgr.cartpricer.rules;

import com.selnolia.api.appservices.rulesEngine.IState;

/**
 * Applies the order level shipping discounts to the current supplier: postOrderRulesShipCharge =
 * shipChargeNonDiscountable + the discountable part less shipPercentage and shipDiscountAmount
 * (not below 0).
 */
public class SupplierPostOrderRulesShipChargeAction extends BasePricingAction {

  public SupplierPostOrderRulesShipChargeAction() {
    m_itemName = "cart";
  }

  public void perform(IState state) {
    String supplier = "supplier[" + getCurrentSupplier(state) + "]";
    double discountable = getDouble(state, supplier, "shipChargeDiscountable");
    double reduced = discountable * (1.0 - getDouble(state, supplier, "shipPercentage"))
        - getDouble(state, supplier, "shipDiscountAmount");
    if (reduced < 0.0) {
      reduced = 0.0;
    }
    setDouble(state, supplier, "postOrderRulesShipChargeDiscountable", reduced);
    setDouble(state, supplier, "postOrderRulesShipCharge", getDouble(state, supplier, "shipChargeNonDiscountable") + reduced);
  }
}
