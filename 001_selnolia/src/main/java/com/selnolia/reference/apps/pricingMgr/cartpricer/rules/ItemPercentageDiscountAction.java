package com.selnolia.reference.apps.pricingMgr.cartpricer.rules;

import com.selnolia.api.appservices.rulesEngine.IState;

/**
 * Takes a percentage off each unit of a line: the line's discount grows by the unit price times
 * the percentage (a fraction, 0.1 for ten percent) times the number of times to apply.
 */
public class ItemPercentageDiscountAction extends BasePricingAction {

  protected double m_percentage = 0.0;

  public ItemPercentageDiscountAction(int item, double percentage) {
    super(item);
    m_percentage = percentage;
    m_isAbsolute = false;
  }

  public void perform(IState state) {
    int times = getTimesToApply();
    double unitDiscount = getUnitBase(state) * m_percentage;
    double discount = getDouble(state, m_itemName, getDiscountProperty());
    setDouble(state, m_itemName, getDiscountProperty(), discount + unitDiscount * times);
    setDouble(state, m_itemName, "percentage", getDouble(state, m_itemName, "percentage") + m_percentage);
    addLineItemDiscountEntry(state, false, unitDiscount, times);
  }

  protected double getPercentage() {
    return m_percentage;
  }

  protected boolean isWholeLine() {
    return true;
  }
}
