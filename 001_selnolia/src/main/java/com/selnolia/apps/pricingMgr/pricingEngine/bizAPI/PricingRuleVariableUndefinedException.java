package com.selnolia.apps.pricingMgr.pricingEngine.bizAPI;

/**
 * A price line names a rule variable (rule index) that the pricing rule engine does not define.
 */
public class PricingRuleVariableUndefinedException extends PricingRuleException {

  private int variable;

  public PricingRuleVariableUndefinedException(int variable) {
    super("Undefined pricing rule variable " + variable);
    this.variable = variable;
  }

  public int getVariable() {
    return variable;
  }
}
