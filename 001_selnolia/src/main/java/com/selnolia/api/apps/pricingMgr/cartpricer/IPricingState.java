package com.selnolia.api.apps.pricingMgr.cartpricer;

import com.selnolia.api.apps.pricingMgr.PricingActionRecord;
import com.selnolia.api.appservices.rulesEngine.IState;

import java.util.HashMap;
import java.util.Vector;

/**
 * The rule engine state of a cart being priced. Besides the properties of the cart, its lines,
 * coupon lines and suppliers it records every discount (or error) the pricing actions produce.
 */
public interface IPricingState extends IState {

  /**
   * Records a discount or an error entry produced by a pricing action.
   */
  public void addDiscountEntry(PricingActionRecord record);

  /**
   * @return the PricingActionRecord objects recorded so far, in the order they were added
   */
  public Vector getDiscountEntries();

  /**
   * @return the recorded entries grouped by SKU: SKU to an ArrayList of PricingActionRecord
   */
  public HashMap getSKUDiscountTable();
}
