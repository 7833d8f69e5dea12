package com.selnolia.reference.apps.pricingMgr.cartpricer.rules;

import com.selnolia.api.appservices.rulesEngine.IState;
import com.selnolia.api.appservices.rulesEngine.IStateEntry;

/**
 * Sets the current supplier's finalShipCharge: the charge after the coupons
 * (discountedShipCharge) when the shipping rules ran, else its displayShipCharge.
 */
public class SupplierFinalShipChargeAction extends BasePricingAction {

  public SupplierFinalShipChargeAction() {
    m_itemName = "cart";
  }

  public void perform(IState state) {
    String supplier = "supplier[" + getCurrentSupplier(state) + "]";
    IStateEntry discounted = state.getStateEntry(supplier, "discountedShipCharge");
    double finalCharge;
    if (discounted != null) {
      finalCharge = discounted.doubleValue();
    } else {
      finalCharge = getDouble(state, supplier, "displayShipCharge");
    }
    setDouble(state, supplier, "finalShipCharge", finalCharge);
  }
}
