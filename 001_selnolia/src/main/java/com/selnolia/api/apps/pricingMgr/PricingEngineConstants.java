package com.selnolia.api.apps.pricingMgr;

/**
 * Constants shared by the pricing engine and the price list searches.
 */
public interface PricingEngineConstants {

  /** Storefront (supplier) key that stands for every supplier: no supplier filter is applied. */
  public static final Long ALL_SUPPLIERS = new Long(-1L);

  /** Pseudo product category key of the products assigned to no category. */
  public static final Long UNASSIGNED = new Long(-1L);

  /** PricingStatus of an active price list or price line. */
  public static final Long PRICING_ACTIVE = new Long(1L);

  /** PricingStatus of a deleted price list or price line. */
  public static final Long PRICING_DELETED = new Long(2L);

  /** AssignType of a price list assigned to the partner itself. */
  public static final Long DIRECT = new Long(1L);

  /** AssignType of a price list the partner gets from its parent partner. */
  public static final Long INHERITED = new Long(2L);
}
