package com.selnolia.apps.pricingMgr.pmSelnolia.core;

import com.selnolia.apps.pricingMgr.pricingEngine.bizAPI.PricingRuleConstantUndefinedException;

import java.io.Serializable;
import java.util.HashMap;

/**
 * A conditional pricing rule (rule variable): a partner attribute (such as PartnerTypeCode) and
 * its options (rule constants), each the value of the attribute it stands for.
 */
public class PricingRule implements Serializable {

  private int ruleKey;
  private String description;
  private String attributeName;
  private HashMap options = new HashMap();

  public PricingRule(int ruleKey, String description, String attributeName) {
    this.ruleKey = ruleKey;
    this.description = description;
    this.attributeName = attributeName;
  }

  public int getRuleKey() {
    return ruleKey;
  }

  public String getDescription() {
    return description;
  }

  /** @return the name of the partner attribute the rule tests */
  public String getAttributeName() {
    return attributeName;
  }

  public void addOption(int optionKey, String value) {
    options.put(new Integer(optionKey), value);
  }

  /**
   * @return the value the option stands for
   */
  public String getOption(int optionKey) throws PricingRuleConstantUndefinedException {
    String value = (String) options.get(new Integer(optionKey));
    if (value == null) {
      throw new PricingRuleConstantUndefinedException(optionKey);
    }
    return value;
  }
}
