package com.selnolia.api.apps.pricingMgr.pricingAdmin;

/**
 * A change of the price list header would make its lines duplicates.
 */
public class PriceListModCreatesDupLinesException extends PricingAdminException {

  public PriceListModCreatesDupLinesException(String message) {
    super(message);
  }
}
