package com.selnolia.api.apps.pricingMgr.pricingAdmin;

/**
 * Another price list already has this name.
 */
public class PriceListNameNotUniqueException extends PricingAdminException {

  public PriceListNameNotUniqueException(String message) {
    super(message);
  }
}
