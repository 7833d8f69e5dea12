package com.selnolia.apps.pricingMgr.priceListRules;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Rule action that stops the firing of the price list's remaining rules.
 */
public class PriceListStopAction implements PriceListAction {

  private static final Logger LOG = LogManager.getLogger(PriceListStopAction.class);

  /**
   * getActions(int) compares against this constant to pick out stop actions.
   */
  public int getType() {
    return 2;
  }

  public void printData() {
    if (LOG.isDebugEnabled()) {
      LOG.debug(" <PriceListStopAction/>");
    }
  }
}
