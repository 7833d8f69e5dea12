/*
 * Adds up the displayShipCharge of each supplier key that getSupplierKeys returns and stores the
 * sum in cart.aggregatedDisplayShipCharge. It reads each supplier's value as it stands when
 * perform runs, and a cart with no suppliers gets 0.
 */
package com.selnolia.reference.apps.pricingMgr.cartpricer.rules;

import com.selnolia.api.appservices.rulesEngine.IState;

import java.util.List;

/**
 * cart.aggregatedDisplayShipCharge: the sum of the suppliers' displayShipCharge.
 */
public class CartAggregatedDisplayShipChargeAction extends BasePricingAction {

  public CartAggregatedDisplayShipChargeAction() {
    m_itemName = "cart";
  }

  public void perform(IState state) {
    List suppliers = getSupplierKeys(state);
    double total = 0.0;
    for (int s = 0; s < suppliers.size(); s++) {
      // Key k is read from the item supplier[k]; for example, keys A and B with 5.0 and 7.5 give
      // 12.5.
      total += getDouble(state, "supplier[" + suppliers.get(s) + "]", "displayShipCharge");
    }
    setDouble(state, "cart", "aggregatedDisplayShipCharge", total);
  }
}
