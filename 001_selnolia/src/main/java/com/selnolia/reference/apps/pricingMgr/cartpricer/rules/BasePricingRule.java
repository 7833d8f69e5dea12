package com.selnolia.reference.apps.pricingMgr.cartpricer.rules;

import com.selnolia.api.apps.pricingMgr.coupons.IRdBizCoupon;
import com.selnolia.api.appservices.rulesEngine.IAction;
import com.selnolia.api.appservices.rulesEngine.IRule;
import com.selnolia.api.appservices.rulesEngine.IState;
import com.selnolia.api.appservices.rulesEngine.IStateEntry;

import java.sql.Timestamp;
import java.util.HashMap;

/**
 * Base of the cart pricer's rules. A rule made from a stored cart rule or coupon takes its name
 * and date window from it and passes the rule's identity on to its actions, for their discount
 * records.
 */
public abstract class BasePricingRule implements IRule, Cloneable {

  protected IState m_state = null;
  protected HashMap m_functionHandlers = null;
  protected boolean m_hasFired = false;
  protected String m_ruleName = null;
  protected long m_startDate = 0;
  protected long m_endDate = 0;
  protected IRdBizCoupon m_ruleRecord = null;
  protected Timestamp m_effectiveDate = null;

  protected BasePricingRule(String ruleName) {
    m_ruleName = ruleName;
  }

  protected BasePricingRule(IRdBizCoupon ruleRecord, Timestamp effectiveDate) {
    m_ruleRecord = ruleRecord;
    m_effectiveDate = effectiveDate;
    m_ruleName = ruleRecord.getRuleName();
    if (m_ruleName == null) {
      m_ruleName = ruleRecord.getCouponID();
    }
    if (ruleRecord.getStartDate() != null) {
      m_startDate = ruleRecord.getStartDate().getTime();
    }
    if (ruleRecord.getEndDate() != null) {
      m_endDate = ruleRecord.getEndDate().getTime();
    }
  }

  /** Tells the action the rule it belongs to. */
  protected void identify(IAction action) {
    if (action instanceof BasePricingAction && m_ruleRecord != null) {
      Long key = m_ruleRecord.getPricingRuleKey();
      Long category = m_ruleRecord.getRuleCategory();
      ((BasePricingAction) action).setRuleInfo(key == null ? 0 : key.longValue(), m_ruleRecord.getRuleType(),
          category == null ? 10 : category.longValue(), m_ruleName, m_ruleRecord.getRuleDescription());
    }
  }

  /** Performs the action the given number of times (1 for actions that do not count). */
  protected void perform(IAction action, int times) {
    if (action instanceof BasePricingAction) {
      ((BasePricingAction) action).setTimesToApply(times);
    }
    action.perform(m_state);
  }

  /** Index of the first line of the state with the SKU, -1 if there is none. */
  protected int findLine(String sku) {
    if (sku == null) {
      return -1;
    }
    for (int i = 0; ; i++) {
      IStateEntry entry = m_state.getStateEntry("line[" + i + "]", "sku");
      if (entry == null) {
        return -1;
      }
      if (sku.equals(entry.getValue())) {
        return i;
      }
    }
  }

  /** The total quantity of the SKU over the lines of the state. */
  protected double getQuantityInCart(String sku) {
    double quantity = 0.0;
    for (int i = 0; ; i++) {
      IStateEntry entry = m_state.getStateEntry("line[" + i + "]", "sku");
      if (entry == null) {
        return quantity;
      }
      if (sku != null && sku.equals(entry.getValue())) {
        IStateEntry qty = m_state.getStateEntry("line[" + i + "]", "quantity");
        if (qty != null) {
          quantity += qty.doubleValue();
        }
      }
    }
  }

  /** Value of a numeric property of the state, 0 when missing. */
  protected double getDouble(String path, String name) {
    IStateEntry entry = m_state.getStateEntry(path, name);
    return (entry == null) ? 0.0 : entry.doubleValue();
  }

  public String getRuleName() {
    return m_ruleName;
  }

  public boolean getHasFired() {
    return m_hasFired;
  }

  public void setHasFired(boolean hasFired) {
    m_hasFired = hasFired;
  }

  public void setState(IState state) {
    m_state = state;
  }

  public IState getState() {
    return m_state;
  }

  public void setFunctionHandlers(HashMap handlers) {
    m_functionHandlers = handlers;
  }

  public long getStartDate() {
    return m_startDate;
  }

  public long getEndDate() {
    return m_endDate;
  }

  public Object clone() {
    try {
      return super.clone();
    } catch (CloneNotSupportedException e) {
      throw new InternalError(e.toString());
    }
  }
}
