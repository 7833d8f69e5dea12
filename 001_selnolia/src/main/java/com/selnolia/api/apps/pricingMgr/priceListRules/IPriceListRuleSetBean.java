package com.selnolia.api.apps.pricingMgr.priceListRules;

import java.util.ArrayList;

/**
 * The parsed rules of one price list.
 */
public interface IPriceListRuleSetBean {

  /** @return the rules (IRule objects) in firing order */
  public ArrayList getRules();

  public void setRules(ArrayList rules);

  public void setLastModified(long lastModified);
}
