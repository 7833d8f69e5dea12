package com.selnolia.apps.pricingMgr.pricingEngine.bizAPI;

import com.selnolia.api.apps.pricingMgr.PricingEngineException;

/**
 * The conditional pricing rules cannot be loaded or applied.
 */
public class PricingRuleException extends PricingEngineException {

  public PricingRuleException(String message) {
    super(message);
  }
}
