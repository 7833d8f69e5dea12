package com.selnolia.api.apps.pricingMgr.pricingAdmin;

/**
 * Two price lines of one SKU would have the same effectivity dates (and supplier).
 */
public class DuplicatePriceLineEffectivityException extends PricingAdminException {

  public DuplicatePriceLineEffectivityException(String message) {
    super(message);
  }
}
