/*
 * Scans every line and adds up the shipping that belongs to the current supplier's discountable
 * part. The result is then capped by the supplier's shipCharge, and the remainder becomes the
 * non-discountable part.
 */
package com.selnolia.reference.apps.pricingMgr.cartpricer.rules;

import com.selnolia.api.appservices.rulesEngine.IState;

/**
 * Splits the current supplier's shipCharge into the part order level shipping discounts may
 * reduce (shipChargeDiscountable: lines eligible for shipping discounts) and the rest
 * (shipChargeNonDiscountable).
 */
public class CartSplitShipByDiscountabilityAction extends BasePricingAction {

  public CartSplitShipByDiscountabilityAction() {
    m_itemName = "cart";
  }

  public void perform(IState state) {
    String supplierKey = getCurrentSupplier(state);
    String supplier = "supplier[" + supplierKey + "]";
    double charge = getDouble(state, supplier, "shipCharge");
    int lines = getLineCount(state);
    double discountable = 0.0;
    for (int i = 0; i < lines; i++) {
      String line = "line[" + i + "]";
      // A line counts only when it belongs to the current supplier, and any shipDiscountEligible
      // text other than "false" counts as eligible.
      if (isSupplierLine(state, line, supplierKey) && !"false".equals(getText(state, line, "shipDiscountEligible"))) {
        // Each line adds its shipCharge minus its shipDiscount, floored at 0 so that an
        // over-discounted line cannot reduce the sum.
        discountable += Math.max(0.0, getDouble(state, line, "shipCharge") - getDouble(state, line, "shipDiscount"));
      }
    }
    // The cap keeps shipChargeNonDiscountable from going negative. For example, a charge of 10
    // with lines of 6 and 7 gives 10 discountable and 0 non-discountable.
    if (discountable > charge) {
      discountable = charge;
    }
    setDouble(state, supplier, "shipChargeDiscountable", discountable);
    setDouble(state, supplier, "shipChargeNonDiscountable", charge - discountable);
  }
}
