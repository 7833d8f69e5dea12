package com.selnolia.api.apps.pricingMgr.priceListRules;

import com.selnolia.api.appservices.rulesEngine.IRule;

/**
 * An item of a parsed price list rule file (the rule set) that rules are attached to.
 */
public interface IItemBean {

  /** @return 1 for the root rule set of a price list */
  public int getType();

  public void addRule(IRule rule);

  public void setTabLevel(int level);
}
