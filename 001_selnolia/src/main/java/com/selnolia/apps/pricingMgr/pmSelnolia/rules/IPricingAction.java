package com.selnolia.apps.pricingMgr.pmSelnolia.rules;

import com.selnolia.api.apps.pricingMgr.PricingEngineException;
import com.selnolia.api.apps.pricingMgr.PricingLineItem;
import com.selnolia.bean.simple.PriceLineDataBean;

/**
 * The action of a pricing rule: applies a price line to a line item.
 */
public interface IPricingAction {

  public void setActionData(PriceLineDataBean actionData);

  public void perform(PricingLineItem lineItem) throws PricingEngineException;
}
