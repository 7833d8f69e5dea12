package com.selnolia.apps.pricingMgr.pmSelnolia.rules;

import com.selnolia.api.apps.pricingMgr.PricingEngineException;
import com.selnolia.api.apps.pricingMgr.PricingLineItem;
import com.selnolia.bean.simple.PriceLineDataBean;

/**
 * A pricing rule made of one price line: a condition and the action performed when it holds.
 */
public interface IPricingRule {

  public void setContext(PricingContext context);

  public void setRuleData(PriceLineDataBean ruleData);

  public void execute(PricingLineItem lineItem) throws PricingEngineException;
}
