package com.selnolia.api.apps.pricingMgr.pricingAdmin;

/**
 * The product category given is unknown.
 */
public class PricingAdminInvalidCategoryException extends PricingAdminException {

  public PricingAdminInvalidCategoryException(String message) {
    super(message);
  }
}
