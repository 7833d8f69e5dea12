package com.selnolia.reference.apps.pricingMgr.cartpricer.rules;

import com.selnolia.api.appservices.rulesEngine.IState;

/**
 * Takes a percentage off one unit of a line. The record spreads the amount over the line's units,
 * so that the line's unit price carries exactly this amount off the line total.
 */
public class ItemSingleUnitPercentageDiscountAction extends BasePricingAction {

  protected double m_percentage = 0.0;

  public ItemSingleUnitPercentageDiscountAction(int item, double percentage) {
    super(item);
    m_percentage = percentage;
    m_isAbsolute = false;
  }

  public void perform(IState state) {
    double amount = getUnitBase(state) * m_percentage;
    double discount = getDouble(state, m_itemName, getDiscountProperty());
    setDouble(state, m_itemName, getDiscountProperty(), discount + amount);
    int quantity = (int) getDouble(state, m_itemName, "quantity");
    if (quantity < 1) {
      quantity = 1;
    }
    addLineItemDiscountEntry(state, false, amount / quantity, quantity);
  }

  protected double getPercentage() {
    return m_percentage;
  }

  protected boolean isWholeLine() {
    return true;
  }
}
