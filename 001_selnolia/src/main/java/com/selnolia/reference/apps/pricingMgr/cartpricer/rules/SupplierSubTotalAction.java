/*
 * For each supplier key, sums the extended prices of that supplier's cart lines and writes the
 * subtotal and its not-shipped part onto that supplier's state entry.
 */
package com.selnolia.reference.apps.pricingMgr.cartpricer.rules;

import com.selnolia.api.appservices.rulesEngine.IState;

import java.util.List;

/**
 * Totals each supplier's lines: supplierSubtotal is the sum of their extended prices,
 * supplierNonShippableSubtotal the sum of those not shipped.
 */
public class SupplierSubTotalAction extends BasePricingAction {

  public SupplierSubTotalAction() {
    m_itemName = "cart";
  }

  public void perform(IState state) {
    List suppliers = getSupplierKeys(state);
    int lines = getLineCount(state);
    for (int s = 0; s < suppliers.size(); s++) {
      String supplierKey = suppliers.get(s).toString();
      double subtotal = 0.0;
      double nonShippable = 0.0;
      // Every line is rescanned for each supplier, keeping those for which isSupplierLine holds; a
      // supplier with no such line gets 0 for both totals.
      for (int i = 0; i < lines; i++) {
        String line = "line[" + i + "]";
        if (isSupplierLine(state, line, supplierKey)) {
          double extendedPrice = getDouble(state, line, "extendedPrice");
          subtotal += extendedPrice;
          // Only the exact text "false" counts as not shipped, so lines of 10 ("true") and 5
          // ("false") give supplierSubtotal 15 and supplierNonShippableSubtotal 5.
          if ("false".equals(getText(state, line, "chargeForShipping"))) {
            nonShippable += extendedPrice;
          }
        }
      }
      String supplier = "supplier[" + supplierKey + "]";
      setDouble(state, supplier, "supplierSubtotal", subtotal);
      setDouble(state, supplier, "supplierNonShippableSubtotal", nonShippable);
    }
  }
}
