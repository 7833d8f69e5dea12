package com.selnolia.apps.pricingMgr.priceListRules;

/**
 * A part of the condition of a price list rule: a boolean operator over fragments or a relational
 * comparison.
 */
public interface Fragment {

  /** @return 0 for a boolean operator, 1 for a relational comparison */
  public int getType();

  public void printData();
}
