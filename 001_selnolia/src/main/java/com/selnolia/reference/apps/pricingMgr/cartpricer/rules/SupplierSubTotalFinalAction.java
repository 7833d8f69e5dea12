package com.selnolia.reference.apps.pricingMgr.cartpricer.rules;

import com.selnolia.api.appservices.rulesEngine.IState;

import java.util.List;

/**
 * Gives each supplier its share of the order level discounts (rules and coupons), in proportion
 * to its subtotal: supplierSubtotalFinal = supplierSubtotal - (total - finalTotal) x
 * supplierSubtotal / total.
 */
public class SupplierSubTotalFinalAction extends BasePricingAction {

  public SupplierSubTotalFinalAction() {
    m_itemName = "cart";
  }

  public void perform(IState state) {
    double total = getDouble(state, "cart", "total");
    double finalTotal = getDouble(state, "cart", "finalTotal");
    double orderDiscount = total - finalTotal;
    List suppliers = getSupplierKeys(state);
    for (int s = 0; s < suppliers.size(); s++) {
      String supplier = "supplier[" + suppliers.get(s) + "]";
      double subtotal = getDouble(state, supplier, "supplierSubtotal");
      double share = (total != 0.0) ? orderDiscount * subtotal / total : 0.0;
      setDouble(state, supplier, "supplierSubtotalFinal", subtotal - share);
    }
  }
}
