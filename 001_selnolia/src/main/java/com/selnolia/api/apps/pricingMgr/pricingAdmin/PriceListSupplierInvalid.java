package com.selnolia.api.apps.pricingMgr.pricingAdmin;

/**
 * The supplier of a price list is missing or unknown.
 */
public class PriceListSupplierInvalid extends PricingAdminException {

  public PriceListSupplierInvalid(String message) {
    super(message);
  }
}
