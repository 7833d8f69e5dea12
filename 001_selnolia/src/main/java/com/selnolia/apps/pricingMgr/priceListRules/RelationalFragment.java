/*
 * Holds, as plain text, the two sides, the operator and the null action of one comparison, filled
 * through setters and read by RuleTranslator, which writes it as a test(...) call. The operator
 * may be text or a code number that RuleTranslator maps. A null action of "0", "2", "true" or text
 * ending in "is true" makes a comparison with a null side true; any other value makes it false.
 */
package com.selnolia.apps.pricingMgr.priceListRules;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A comparison in the condition of a price list rule: leftFunc(leftProp) operator
 * rightFunc(rightProp), possibly negated, with the result to take when a side is null.
 */
public class RelationalFragment implements Fragment {

  private static final Logger LOG = LogManager.getLogger(RelationalFragment.class);

  private String leftFunc;
  private String leftProp;
  private String relationalOperator;
  private String rightFunc;
  private String rightProp;
  private String nullAction;
  /**
   * When true the comparison's result is inverted; false unless set.
   */
  private boolean negateFragment = false;

  public RelationalFragment() {
  }

  public String getLeftFunc() {
    return leftFunc;
  }

  public void setLeftFunc(String leftFunc) {
    this.leftFunc = leftFunc;
  }

  public String getLeftProp() {
    return leftProp;
  }

  public void setLeftProp(String leftProp) {
    this.leftProp = leftProp;
  }

  public String getRelationalOperator() {
    return relationalOperator;
  }

  public void setRelationalOperator(String relationalOperator) {
    this.relationalOperator = relationalOperator;
  }

  public String getRightFunc() {
    return rightFunc;
  }

  public void setRightFunc(String rightFunc) {
    this.rightFunc = rightFunc;
  }

  public String getRightProp() {
    return rightProp;
  }

  public void setRightProp(String rightProp) {
    this.rightProp = rightProp;
  }

  public String getNullAction() {
    return nullAction;
  }

  public void setNullAction(String nullAction) {
    this.nullAction = nullAction;
  }

  public boolean getNegateFragment() {
    return negateFragment;
  }

  public void setNegateFragment(boolean negateFragment) {
    this.negateFragment = negateFragment;
  }

  /** 1: a relational comparison. */
  public int getType() {
    return 1;
  }

  public void printData() {
    if (LOG.isDebugEnabled()) {
      // The message is only built when debug logging is on; it shows "not " before a negated
      // comparison.
      LOG.debug("  <Fragment " + (negateFragment ? "not " : "") + leftFunc + "(" + leftProp + ") " + relationalOperator
          + " " + rightFunc + "(" + rightProp + ") nullaction=" + nullAction + "/>");
    }
  }
}
