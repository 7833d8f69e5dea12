package com.selnolia.apps.pricingMgr.pricingAdmin.dataSynd;

/**
 * Rule types of the price lines (data element RuleType) as the price list import and export
 * read and write them: the primary price of a line, its quantity tiers and its conditional prices.
 */
public interface PriceListImpExpConstants {

  /** A primary (list) price line. */
  public static final Long PRIMARY_RULE_TYPE = new Long(0L);

  /** A quantity tier of a primary price line. */
  public static final Long QTY_TIER_RULE_TYPE = new Long(1L);

  /** A conditional price of a primary price line. */
  public static final Long CONDITIONAL_RULE_TYPE = new Long(2L);
}
