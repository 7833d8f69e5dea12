package com.selnolia.apps.pricingMgr.priceListRules;

/**
 * Compiles the generated Java source of a price list's rules.
 */
public interface PriceListRuleCompiler {

  public void setRuleName(String ruleName);

  public void setArgs(String[] params);

  /** @return the directory the rule classes are compiled into */
  public String getClassDir();

  /** @return what the compiler printed, or null if it printed nothing */
  public String compile() throws RuleCompilationException;
}
