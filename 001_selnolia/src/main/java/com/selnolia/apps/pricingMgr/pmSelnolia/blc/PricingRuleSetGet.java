package com.selnolia.apps.pricingMgr.pmSelnolia.blc;

import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.exception.ICCException;
import com.selnolia.bean.simple.PricingRuleSetListBean;

/**
 * Reads the set of conditional pricing rules (the rules a conditional price line can use).
 */
public class PricingRuleSetGet {

  public PricingRuleSetGet() {
  }

  /**
   * @return every conditional pricing rule, by rule key
   */
  public PricingRuleSetListBean getRules() throws ICCException {
    PricingRuleSetListBean rules = new PricingRuleSetListBean();
    DataContext dc = new DataContext();
    dc.setNumPerPage(-1);
    dc.setMaxResults(-1);
    dc.disableAccessCheck();
    rules.addSort("RuleKey", true);
    rules.restore(dc, null);
    return rules;
  }
}
