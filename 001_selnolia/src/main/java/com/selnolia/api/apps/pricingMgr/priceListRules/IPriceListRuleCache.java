package com.selnolia.api.apps.pricingMgr.priceListRules;

/**
 * Cache entry holding the parsed rules of one price list (see PriceListRuleCacheFactory). It is
 * created through the object manager with the price list key.
 */
public interface IPriceListRuleCache {

  public Long getPriceListKey();

  /** @return the rule set held, or null while empty */
  public IPriceListRuleSetBean get();

  public void put(IPriceListRuleSetBean ruleSet);

  /** @return the time the rules held were parsed (epoch milliseconds) */
  public long getLastModified();

  public void setLastModified(long lastModified);
}
