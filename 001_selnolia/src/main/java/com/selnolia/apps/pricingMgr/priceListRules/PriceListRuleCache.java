/*
 * Caches one price list's parsed rule set under its key, replaced and read through synchronized
 * put and get, next to a last-modified time that the caller keeps.
 */
package com.selnolia.apps.pricingMgr.priceListRules;

import com.selnolia.api.apps.pricingMgr.priceListRules.IPriceListRuleCache;
import com.selnolia.api.apps.pricingMgr.priceListRules.IPriceListRuleSetBean;

import java.io.Serializable;

/**
 * Cache entry holding the parsed rules of one price list.
 */
public class PriceListRuleCache implements IPriceListRuleCache, Serializable {

  private Long priceListKey;
  /**
   * Transient, so a deserialized entry comes back with a null rule set and must be refilled with
   * put; the key and time survive.
   */
  private transient IPriceListRuleSetBean ruleSet = null;
  private long lastModified = 0;

  public PriceListRuleCache(Long priceListKey) {
    this.priceListKey = priceListKey;
  }

  public Long getPriceListKey() {
    return priceListKey;
  }

  public synchronized IPriceListRuleSetBean get() {
    return ruleSet;
  }

  public synchronized void put(IPriceListRuleSetBean ruleSet) {
    this.ruleSet = ruleSet;
  }

  public long getLastModified() {
    return lastModified;
  }

  public void setLastModified(long lastModified) {
    this.lastModified = lastModified;
  }
}
