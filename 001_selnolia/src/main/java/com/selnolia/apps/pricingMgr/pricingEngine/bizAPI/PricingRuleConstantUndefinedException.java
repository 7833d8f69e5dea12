package com.selnolia.apps.pricingMgr.pricingEngine.bizAPI;

/**
 * A price line names a rule constant (option index) that its pricing rule does not define.
 */
public class PricingRuleConstantUndefinedException extends PricingRuleException {

  private int constant;

  public PricingRuleConstantUndefinedException(int constant) {
    super("Undefined pricing rule constant " + constant);
    this.constant = constant;
  }

  public int getConstant() {
    return constant;
  }
}
