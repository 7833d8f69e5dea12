package com.selnolia.apps.pricingMgr.priceListRules;

import com.selnolia.api.appservices.rulesEngine.IRule;
import com.selnolia.api.appservices.rulesEngine.IState;

import java.util.HashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Stands for one rule of a price list's rule file. The file is parsed before its rules are
 * compiled, so the proxy is made first and connected to the compiled rule (its index in the rule
 * container class) afterwards.
 */
public class PriceListRuleProxy implements IRule, Cloneable {

  private static final Logger LOG = LogManager.getLogger(PriceListRuleProxy.class);

  private String m_className;
  private String m_ruleName;
  private int m_ruleIndex;
  private IRule m_rule = null;
  private String m_errorString = null;
  private boolean m_hasFired = false;
  private IState m_state = null;
  private HashMap m_functionHandlers = null;

  /**
   * @param className the generated class, outer class name + "$r" + index
   * @param ruleName the rule's name in the rule file
   * @param ruleIndex the rule's index in the rule container
   */
  public PriceListRuleProxy(String className, String ruleName, int ruleIndex) {
    m_className = className;
    m_ruleName = ruleName;
    m_ruleIndex = ruleIndex;
  }

  /**
   * Connects the compiled rule; null leaves the proxy unable to fire.
   */
  public void connect(IRule rule) {
    m_rule = rule;
  }

  public IRule getRule() {
    return m_rule;
  }

  public String getClassName() {
    return m_className;
  }

  public int getRuleIndex() {
    return m_ruleIndex;
  }

  public String getRuleName() {
    return m_ruleName;
  }

  /**
   * The compiler's output for the price list's rules, kept to report why a rule cannot fire.
   */
  public void setErrorString(String error) {
    m_errorString = error;
  }

  public String getErrorString() {
    return m_errorString;
  }

  public boolean getHasFired() {
    return m_hasFired;
  }

  public void setHasFired(boolean hasFired) {
    m_hasFired = hasFired;
  }

  public IState getState() {
    return m_state;
  }

  public void setState(IState state) {
    m_state = state;
  }

  public void setFunctionHandlers(HashMap handlers) {
    m_functionHandlers = handlers;
  }

  public long getStartDate() {
    return (m_rule == null) ? 0 : m_rule.getStartDate();
  }

  public long getEndDate() {
    return (m_rule == null) ? 0 : m_rule.getEndDate();
  }

  /**
   * Fires the compiled rule. A proxy without a compiled rule logs why and does not fire.
   */
  public boolean fire() throws Exception {
    if (m_rule == null) {
      String msg = "price list rule '" + m_ruleName + "' (" + m_className + ") is not loaded"
          + (m_errorString == null ? "" : ": " + m_errorString);
      LOG.warn(msg);
      if (m_state != null) {
        m_state.log("  " + msg);
      }
      return false;
    }
    m_rule.setState(m_state);
    m_rule.setFunctionHandlers(m_functionHandlers);
    m_rule.setHasFired(false);
    boolean ret = m_rule.fire();
    m_rule.setHasFired(ret);
    return ret;
  }

  /**
   * A proxy with its own copy of the compiled rule; the state is not copied.
   */
  public Object clone() {
    PriceListRuleProxy ret = new PriceListRuleProxy(m_className, m_ruleName, m_ruleIndex);
    ret.m_rule = (m_rule == null) ? null : (IRule) m_rule.clone();
    ret.m_errorString = m_errorString;
    return ret;
  }

  public String toString() {
    return m_ruleName + " (" + m_className + ")";
  }
}
