package com.selnolia.apps.pricingMgr.pmSelnolia.core;

import com.selnolia.api.apps.pricingMgr.PricingEngineException;
import com.selnolia.api.apps.pricingMgr.PricingLineItem;
import com.selnolia.api.exception.ICCException;
import com.selnolia.apps.pricingMgr.pmSelnolia.blc.PricingRuleGet;
import com.selnolia.apps.pricingMgr.pmSelnolia.blc.PricingRuleSetGet;
import com.selnolia.apps.pricingMgr.pricingEngine.bizAPI.PricingRuleConstantUndefinedException;
import com.selnolia.apps.pricingMgr.pricingEngine.bizAPI.PricingRuleException;
import com.selnolia.apps.pricingMgr.pricingEngine.bizAPI.PricingRuleVariableUndefinedException;
import com.selnolia.bean.simple.IRdLightWeightPartner;
import com.selnolia.bean.simple.PriceLineDataBean;
import com.selnolia.bean.simple.PricingRuleBean;
import com.selnolia.bean.simple.PricingRuleOptionBean;
import com.selnolia.bean.simple.PricingRuleSetBean;
import com.selnolia.bean.simple.PricingRuleSetListBean;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The conditional pricing rules, read once from the data store. A conditional price line names a
 * rule (its rule variable, the rule key) and one of the rule's options (its rule constant, the
 * option key), optionally a second pair; it applies to a partner whose attribute named by each
 * rule has the value of the option (compared ignoring case).
 */
public class PricingRuleEngine {

  private static final Logger LOG = LogManager.getLogger(PricingRuleEngine.class);

  private static PricingRuleEngine instance = null;

  /** Rule key (Integer) to PricingRule. */
  private HashMap rules = new HashMap();

  private PricingRuleEngine() {
  }

  /**
   * @return the engine, with the rules read on the first call
   * @throws PricingRuleException when the rules cannot be read
   */
  public static synchronized PricingRuleEngine getInstance() throws PricingRuleException {
    if (instance == null) {
      PricingRuleEngine engine = new PricingRuleEngine();
      try {
        engine.loadRules();
      } catch (ICCException e) {
        LOG.error("Could not load the conditional pricing rules", e);
        throw new PricingRuleException(e.getMessage());
      }
      instance = engine;
    }
    return instance;
  }

  private void loadRules() throws ICCException {
    PricingRuleSetListBean ruleSet = new PricingRuleSetGet().getRules();
    PricingRuleGet ruleGet = new PricingRuleGet();
    for (Iterator it = ruleSet.getIterator(); it.hasNext();) {
      PricingRuleSetBean entry = (PricingRuleSetBean) it.next();
      if (entry.getRuleKey() == null) {
        continue;
      }
      PricingRuleBean bean = new PricingRuleBean();
      bean.setRuleKey(entry.getRuleKey());
      bean = ruleGet.getRule(bean);
      PricingRule rule = new PricingRule(entry.getRuleKey().intValue(), bean.getDescription(), bean.getAttributeName());
      for (Iterator options = bean.getPricingRuleOptionIterator(); options.hasNext();) {
        PricingRuleOptionBean option = (PricingRuleOptionBean) options.next();
        if (option.getOptionKey() != null) {
          rule.addOption(option.getOptionKey().intValue(), option.getOptionValue());
        }
      }
      rules.put(new Integer(rule.getRuleKey()), rule);
    }
    LOG.info("Loaded " + rules.size() + " conditional pricing rules");
  }

  /**
   * @throws PricingRuleVariableUndefinedException when there is no such rule
   */
  public PricingRule getRuleByIndex(int ruleKey) throws PricingRuleVariableUndefinedException {
    PricingRule rule = (PricingRule) rules.get(new Integer(ruleKey));
    if (rule == null) {
      throw new PricingRuleVariableUndefinedException(ruleKey);
    }
    return rule;
  }

  /**
   * Whether the conditional price line applies to the partner: each of its (rule, option) pairs
   * must match. A line for another SKU than the item's, a line without a rule and a missing
   * partner never match.
   */
  public boolean isRuleMatched(PricingLineItem lineItem, PriceLineDataBean conditionData, IRdLightWeightPartner partner)
      throws PricingEngineException {
    if (conditionData == null || partner == null || conditionData.getRuleVariable() == null) {
      return false;
    }
    if (conditionData.getSKU() != null && !conditionData.getSKU().equalsIgnoreCase(lineItem.getSKU())) {
      return false;
    }
    if (!matches(conditionData.getRuleVariable(), conditionData.getRuleConstant(), partner)) {
      return false;
    }
    if (conditionData.getSecondRuleVariable() != null
        && !matches(conditionData.getSecondRuleVariable(), conditionData.getSecondRuleConstant(), partner)) {
      return false;
    }
    return true;
  }

  private boolean matches(Long ruleKey, Long optionKey, Object partner) throws PricingEngineException {
    if (optionKey == null) {
      return false;
    }
    PricingRule rule = getRuleByIndex(ruleKey.intValue());
    String expected = rule.getOption(optionKey.intValue());
    Object actual = getAttribute(partner, rule.getAttributeName());
    boolean matched = actual != null && expected != null && expected.trim().equalsIgnoreCase(actual.toString().trim());
    if (LOG.isDebugEnabled()) {
      LOG.debug("rule " + ruleKey + " (" + rule.getAttributeName() + "): partner has " + actual + ", option " + optionKey
          + " wants " + expected + " -> " + matched);
    }
    return matched;
  }

  /** The partner's value of the attribute (its getter), null when it has none. */
  private Object getAttribute(Object partner, String attributeName) {
    if (attributeName == null || attributeName.length() == 0) {
      return null;
    }
    String getter = "get" + Character.toUpperCase(attributeName.charAt(0)) + attributeName.substring(1);
    try {
      Method method = partner.getClass().getMethod(getter);
      return method.invoke(partner);
    } catch (Exception e) {
      LOG.warn("Partner has no attribute " + attributeName + ": " + e);
      return null;
    }
  }
}
