/*
 * Adds up the finalShipCharge of each supplier key that getSupplierKeys returns and stores the sum
 * in cart.aggregatedFinalShipCharge. It reads each supplier's value as it stands when perform
 * runs, and a cart with no suppliers gets 0.
 */
package com.selnolia.reference.apps.pricingMgr.cartpricer.rules;

import com.selnolia.api.appservices.rulesEngine.IState;

import java.util.List;

/**
 * cart.aggregatedFinalShipCharge: the sum of the suppliers' finalShipCharge.
 */
public class CartAggregatedShipChargeAction extends BasePricingAction {

  public CartAggregatedShipChargeAction() {
    m_itemName = "cart";
  }

  public void perform(IState state) {
    List suppliers = getSupplierKeys(state);
    double total = 0.0;
    for (int s = 0; s < suppliers.size(); s++) {
      // Key k is read from the item supplier[k]; for example, 4.0 and 6.0 give 10.0.
      total += getDouble(state, "supplier[" + suppliers.get(s) + "]", "finalShipCharge");
    }
    setDouble(state, "cart", "aggregatedFinalShipCharge", total);
  }
}
