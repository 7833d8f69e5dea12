/*
 * Declares a price-list subtype of RuleEngineState whose only addition is a class logger; all
 * state handling is inherited.
 */
package com.selnolia.apps.pricingMgr.priceListRules;

import com.selnolia.api.appservices.rulesEngine.RuleEngineState;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PriceListRulesState extends RuleEngineState {
  private static final Logger LOG = LogManager.getLogger(PriceListRulesState.class);
}
