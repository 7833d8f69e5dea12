package com.selnolia.apps.pricingMgr.pmSelnolia.blc;

import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.dataservices.DsQueryOperators;
import com.selnolia.api.dataservices.QueryHelper;
import com.selnolia.api.exception.ICCException;
import com.selnolia.bean.simple.PricingRuleBean;

/**
 * Reads one conditional pricing rule with its options.
 */
public class PricingRuleGet {

  public PricingRuleGet() {
  }

  /**
   * @param rule a bean holding the key (RuleKey) of the rule to read
   * @return the same bean, filled with the rule and its options
   */
  public PricingRuleBean getRule(PricingRuleBean rule) throws ICCException {
    DataContext dc = new DataContext();
    dc.disableAccessCheck();
    rule.restore(dc, QueryHelper.newWhereClause("RuleKey", DsQueryOperators.EQUALS, rule.getRuleKey()));
    return rule;
  }
}
