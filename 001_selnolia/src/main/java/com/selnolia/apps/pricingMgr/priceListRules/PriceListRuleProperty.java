package com.selnolia.apps.pricingMgr.priceListRules;

import com.selnolia.api.appservices.rulesEngine.IListType;
import com.selnolia.api.appservices.rulesEngine.RuleEngineProperty;

/**
 * A property of an item of a parsed price list rule file. It remembers the value and type it was
 * made with, which reset() restores. A transient property was added later and is dropped by the
 * item's reset instead.
 */
public class PriceListRuleProperty extends RuleEngineProperty {

  private Object m_defaultValue;
  private int m_defaultType;
  private boolean m_transient = false;

  public PriceListRuleProperty(String name, Object value, int type) {
    super(name, value, type);
    m_defaultValue = copyValue(value);
    m_defaultType = type;
  }

  private static Object copyValue(Object value) {
    if (value instanceof IListType && value instanceof Cloneable) {
      try {
        return value.getClass().getMethod("clone").invoke(value);
      } catch (Exception e) {
        return value;
      }
    }
    return value;
  }

  public void setTransient() {
    m_transient = true;
  }

  public boolean isTransient() {
    return m_transient;
  }

  /**
   * Restores the value and type the property was made with.
   */
  public void reset() {
    m_value = copyValue(m_defaultValue);
    m_type = m_defaultType;
  }

  public Object clone() {
    PriceListRuleProperty ret = new PriceListRuleProperty(m_name, copyValue(m_value), m_type);
    ret.m_defaultValue = copyValue(m_defaultValue);
    ret.m_defaultType = m_defaultType;
    ret.m_transient = m_transient;
    return ret;
  }
}
