package com.selnolia.apps.pricingMgr.pmSelnolia.rules;

import com.selnolia.api.apps.pricingMgr.PricingEngineException;
import com.selnolia.api.apps.pricingMgr.PricingLineItem;
import com.selnolia.bean.simple.PriceLineDataBean;

/**
 * The condition of a pricing rule: decides whether a price line applies to a line item.
 */
public interface IPricingCondition {

  public void setContext(PricingContext context);

  public void setConditionData(PriceLineDataBean conditionData);

  public boolean evaluate(PricingLineItem lineItem) throws PricingEngineException;
}
