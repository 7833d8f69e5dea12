package com.selnolia.reference.apps.pricingMgr.cartpricer.rules;

import com.selnolia.api.appservices.rulesEngine.IState;

/**
 * Takes a fixed amount off each unit of a line: the line's discount grows by the amount times the
 * number of times to apply (the rule sets it to the line quantity for a whole line discount).
 */
public class ItemFlatDiscountAction extends BasePricingAction {

  /** The amount off per unit, positive for a reduction. */
  protected double m_amount = 0.0;

  public ItemFlatDiscountAction(int item, double amount) {
    super(item);
    m_amount = amount;
    m_isAbsolute = true;
  }

  public void perform(IState state) {
    int times = getTimesToApply();
    double discount = getDouble(state, m_itemName, getDiscountProperty());
    setDouble(state, m_itemName, getDiscountProperty(), discount + m_amount * times);
    addLineItemDiscountEntry(state, false, m_amount, times);
  }

  protected boolean isWholeLine() {
    return true;
  }
}
