package com.selnolia.reference.apps.pricingMgr.cartpricer.rules;

import com.selnolia.api.appservices.rulesEngine.IState;

/**
 * Takes a fixed amount off one unit of a line. The record spreads the amount over the line's
 * units, so that the line's unit price carries exactly this amount off the line total.
 */
public class ItemSingleUnitFlatDiscountAction extends BasePricingAction {

  protected double m_amount = 0.0;

  public ItemSingleUnitFlatDiscountAction(int item, double amount) {
    super(item);
    m_amount = amount;
    m_isAbsolute = true;
  }

  public void perform(IState state) {
    double discount = getDouble(state, m_itemName, getDiscountProperty());
    setDouble(state, m_itemName, getDiscountProperty(), discount + m_amount);
    int quantity = (int) getDouble(state, m_itemName, "quantity");
    if (quantity < 1) {
      quantity = 1;
    }
    addLineItemDiscountEntry(state, false, m_amount / quantity, quantity);
  }

  protected boolean isWholeLine() {
    return true;
  }
}
