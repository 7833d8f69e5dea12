package com.selnolia.apps.pricingMgr.priceListRules;

import com.selnolia.api.apps.pricingMgr.priceListRules.IPriceListRuleSetBean;

import java.util.ArrayList;

/**
 * The root item of a parsed price list rule file: the price list's rules.
 */
public class PriceListRuleSetBean extends AbstractItemBean implements IPriceListRuleSetBean {

  private ArrayList rules = new ArrayList();

  public PriceListRuleSetBean() {
  }

  /** 1: the root rule set. */
  public int getType() {
    return 1;
  }

  public ArrayList getRules() {
    return rules;
  }

  public void setRules(ArrayList rules) {
    this.rules = (rules == null) ? new ArrayList() : rules;
  }
}
