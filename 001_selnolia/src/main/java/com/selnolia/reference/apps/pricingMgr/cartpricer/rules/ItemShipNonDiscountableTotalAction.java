package com.selnolia.reference.apps.pricingMgr.cartpricer.rules;

import com.selnolia.api.appservices.rulesEngine.IState;

/**
 * Sets the line's shipNonDiscountablePrice: its extended price when the line is shipped but not
 * eligible for shipping discounts (shipDiscountEligible "false"), else 0.
 */
public class ItemShipNonDiscountableTotalAction extends BasePricingAction {

  public ItemShipNonDiscountableTotalAction(int item) {
    super(item);
  }

  public void perform(IState state) {
    double value = 0.0;
    if ("true".equals(getText(state, m_itemName, "chargeForShipping"))
        && "false".equals(getText(state, m_itemName, "shipDiscountEligible"))) {
      value = getDouble(state, m_itemName, "extendedPrice");
    }
    setDouble(state, m_itemName, "shipNonDiscountablePrice", value);
  }
}
