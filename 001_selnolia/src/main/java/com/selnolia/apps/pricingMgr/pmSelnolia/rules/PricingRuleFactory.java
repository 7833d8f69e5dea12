/*
 * Builds the parts of a pricing rule from an integer rule type through one shared instance.
 * getPricingCondition and getPricingAction map each of the three types to its own class and throw
 * PricingEngineException for any other value. The condition also receives the given context before
 * it is returned.
 */
package com.selnolia.apps.pricingMgr.pmSelnolia.rules;

import com.selnolia.api.apps.pricingMgr.PricingEngineException;

/**
 * Makes the rule, condition and action of a price line by its rule type: 0 primary price, 1
 * quantity tier, 2 conditional discount.
 */
public class PricingRuleFactory {

  public static final int RULE_TYPE_PRIMARY = 0;

  public static final int RULE_TYPE_TIERED = 1;

  public static final int RULE_TYPE_CONDITIONAL = 2;

  /**
   * Created when the class loads and handed out by getInstance; the private constructor keeps it
   * the only instance.
   */
  private static final PricingRuleFactory instance = new PricingRuleFactory();

  private PricingRuleFactory() {
  }

  public static PricingRuleFactory getInstance() {
    return instance;
  }

  /**
   * checkType runs first, so an unknown type fails here; each of the three known types then yields
   * a PricingRulePrimary.
   */
  public IPricingRule getPricingRule(int ruleType) throws PricingEngineException {
    checkType(ruleType);
    return new PricingRulePrimary();
  }

  public IPricingAction getPricingAction(int ruleType) throws PricingEngineException {
    switch (ruleType) {
      case RULE_TYPE_PRIMARY:
        return new PricingActionPrimary();
      case RULE_TYPE_TIERED:
        return new PricingActionTiered();
      case RULE_TYPE_CONDITIONAL:
        return new PricingActionDiscount();
      default:
        throw new PricingEngineException("Unknown pricing rule type " + ruleType);
    }
  }

  public IPricingCondition getPricingCondition(int ruleType, PricingContext context) throws PricingEngineException {
    IPricingCondition condition;
    switch (ruleType) {
      case RULE_TYPE_PRIMARY:
        condition = new PricingConditionPrimary();
        break;
      case RULE_TYPE_TIERED:
        condition = new PricingConditionTiered();
        break;
      case RULE_TYPE_CONDITIONAL:
        condition = new PricingConditionLegacy();
        break;
      default:
        throw new PricingEngineException("Unknown pricing rule type " + ruleType);
    }
    // Set here so every condition returned carries the caller's context, which stays null if the
    // caller passes null.
    condition.setContext(context);
    return condition;
  }

  private void checkType(int ruleType) throws PricingEngineException {
    if (ruleType != RULE_TYPE_PRIMARY && ruleType != RULE_TYPE_TIERED && ruleType != RULE_TYPE_CONDITIONAL) {
      throw new PricingEngineException("Unknown pricing rule type " + ruleType);
    }
  }
}
