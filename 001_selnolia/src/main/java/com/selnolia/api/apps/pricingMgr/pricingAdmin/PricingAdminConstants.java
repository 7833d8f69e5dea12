package com.selnolia.api.apps.pricingMgr.pricingAdmin;

import com.selnolia.api.apps.pricingMgr.PricingEngineConstants;

/**
 * Constants of the price list administration.
 */
public interface PricingAdminConstants {

  /** PricingStatus of an active price line. */
  public static final Long PRICING_ACTIVE = PricingEngineConstants.PRICING_ACTIVE;

  /** Pseudo product category key of the products assigned to no category. */
  public static final Long UNASSIGNED = PricingEngineConstants.UNASSIGNED;

  /** Price type code (PTypeCode) of the one time (primary) price of a price line. */
  public static final Long PRICE_TYPE_ONE_TIME_PRICE = new Long(0L);
}
