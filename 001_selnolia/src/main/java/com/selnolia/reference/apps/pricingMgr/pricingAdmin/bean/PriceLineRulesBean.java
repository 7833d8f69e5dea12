package com.selnolia.reference.apps.pricingMgr.pricingAdmin.bean;

import com.selnolia.bean.simple.IRdPriceLineRules;
import com.selnolia.bean.simple.IRdPriceLineRulesList;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.HashSet;
import java.util.Iterator;

/**
 * Tells which price lines of a page have quantity tiers or conditional rules (lines of rule type
 * 1 or 2 with the same SKU and effectivity dates).
 */
public class PriceLineRulesBean implements Serializable {

  private HashSet ruleKeys = new HashSet();

  /**
   * @param rules the tier and conditional lines of the page's SKUs, null for none
   */
  public PriceLineRulesBean(IRdPriceLineRulesList rules) {
    if (rules == null) {
      return;
    }
    for (Iterator it = rules.getIterator(); it.hasNext();) {
      IRdPriceLineRules rule = (IRdPriceLineRules) it.next();
      ruleKeys.add(key(rule.getSKU(), rule.getStartDate(), rule.getEndDate()));
    }
  }

  private static String key(String sku, Timestamp startDate, Timestamp endDate) {
    return sku + "|" + startDate + "|" + endDate;
  }

  /**
   * @return true when the SKU has tiers or conditional rules with these effectivity dates
   */
  public boolean hasRules(String sku, Timestamp startDate, Timestamp endDate) {
    return ruleKeys.contains(key(sku, startDate, endDate));
  }
}
