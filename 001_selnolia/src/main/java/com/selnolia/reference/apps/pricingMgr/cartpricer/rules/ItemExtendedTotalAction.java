package com.selnolia.reference.apps.pricingMgr.cartpricer.rules;

import com.selnolia.api.appservices.rulesEngine.IState;

/**
 * Totals a line after its item discounts: extendedPrice = price x quantity - discount, split into
 * the taxable or the non-taxable amount, and copied to the line's supplier[key]:extendedPrice.
 */
public class ItemExtendedTotalAction extends BasePricingAction {

  public ItemExtendedTotalAction(int item) {
    super(item);
  }

  public void perform(IState state) {
    double price = getDouble(state, m_itemName, "price");
    double quantity = getDouble(state, m_itemName, "quantity");
    double discount = getDouble(state, m_itemName, "discount");
    double extendedPrice = price * quantity - discount;
    setDouble(state, m_itemName, "extendedPrice", extendedPrice);
    if (quantity > 0) {
      setDouble(state, m_itemName, "perUnitDiscount", discount / quantity);
    }
    if (getDouble(state, m_itemName, "isNonTaxable") < 1) {
      setDouble(state, m_itemName, "taxableAmount", extendedPrice);
      setDouble(state, m_itemName, "nonTaxableAmount", 0.0);
    } else {
      setDouble(state, m_itemName, "taxableAmount", 0.0);
      setDouble(state, m_itemName, "nonTaxableAmount", extendedPrice);
    }
    String supplierKey = getText(state, m_itemName, "supplierKey");
    setDouble(state, m_itemName, "supplier[" + supplierKey + "]:extendedPrice", extendedPrice);
  }
}
