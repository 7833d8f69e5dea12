package com.selnolia.apps.pricingMgr.priceListRules;

import com.selnolia.api.appservices.rulesEngine.IRule;

import java.util.ArrayList;

/**
 * Implemented by the generated class that holds the compiled rules of a price list.
 */
public interface IRuleContainer {

  /** @return a new instance of every rule, in index order */
  public ArrayList getRules();

  public IRule getRule(int index);
}
