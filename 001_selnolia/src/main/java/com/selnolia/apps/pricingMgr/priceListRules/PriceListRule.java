/*
 * Data holder for one parsed price list rule: its name, trigger flag, validity window in epoch
 * milliseconds (0 when unset), one root BoolFragment condition and its actions. printData writes
 * this tree at debug level and skips any part that is null.
 */
package com.selnolia.apps.pricingMgr.priceListRules;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PriceListRule{
  private static final Logger LOG = LogManager.getLogger(PriceListRule.class);
  private PriceListActions actions;
  private BoolFragment boolFragment;
  private String ruleName;
  private boolean trigger;
  private long m_startDate = 0;
  private long m_endDate = 0;

  public PriceListRule() {
    // empty constructor with no startDate/endDate
  }

  public PriceListRule(String name, boolean trigger, long startDate, long endDate) {
    this.ruleName = name;
    this.trigger = trigger;
    this.m_startDate = startDate;
    this.m_endDate = endDate;

  }

  /**
   * Returns the trigger flag passed to the constructor; it is false after the no-argument
   * constructor.
   */
  public boolean getFiringOnSuccess() {
    return trigger;
  }

  public BoolFragment getBoolFragment() {
    return boolFragment;
  }

  public PriceListActions getActions() {
    return actions;
  }

  public void setActions(PriceListActions actions) {
    this.actions = actions;
  }

  public long getStartDate() {
    return m_startDate;
  }

  public long getEndDate() {
    return m_endDate;
  }

  public String getRuleName() {
    return this.ruleName;
  }

  /**
   * Replaces rather than adds, so a second call overwrites the first root condition.
   */
  public void addBoolFragment(BoolFragment boolFragment) {
    this.boolFragment = boolFragment;
  }

  public void printData() {
    if( LOG.isDebugEnabled() ){
      LOG.debug(" <RULE "+ ruleName + " : "+trigger+">");
      if ( null != boolFragment ) {
        boolFragment.printData();
      }
      if ( null != actions ) {
        actions.printData();
      }
      LOG.debug("</RULE>");
    }
  }
}
