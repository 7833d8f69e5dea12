package com.selnolia.apps.pricingMgr.priceListRules;

/**
 * An action of a price list rule.
 */
public interface PriceListAction {

  /** @return 1 for a price list assignment action, 2 for a stop action */
  public int getType();

  public void printData();
}
