package com.selnolia.reference.apps.pricingMgr.cartpricer.rules;

import com.selnolia.api.appservices.rulesEngine.IState;

/**
 * Sets the line's supplier[key]:extendedNonShippablePrice: its extended price when the line is
 * not shipped (chargeForShipping "false"), else 0.
 */
public class ItemNonShippableTotalAction extends BasePricingAction {

  public ItemNonShippableTotalAction(int item) {
    super(item);
  }

  public void perform(IState state) {
    String supplierKey = getText(state, m_itemName, "supplierKey");
    double nonShippable = 0.0;
    if ("false".equals(getText(state, m_itemName, "chargeForShipping"))) {
      nonShippable = getDouble(state, m_itemName, "extendedPrice");
    }
    setDouble(state, m_itemName, "supplier[" + supplierKey + "]:extendedNonShippablePrice", nonShippable);
  }
}
