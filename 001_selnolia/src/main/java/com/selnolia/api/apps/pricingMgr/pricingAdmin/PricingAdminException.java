/*
 * Base exception of the price list administration, extending ICCException. Its four constructors
 * pass nothing, a message, a cause, or both unchanged to the matching ICCException constructor.
 */
package com.selnolia.api.apps.pricingMgr.pricingAdmin;

import com.selnolia.api.exception.ICCException;

/**
 * Raised by the price list administration.
 */
public class PricingAdminException extends ICCException {

  public PricingAdminException() {
    super();
  }

  public PricingAdminException(String message) {
    super(message);
  }

  public PricingAdminException(Exception exception) {
    super(exception);
  }

  public PricingAdminException(String message, Exception exception) {
    super(message, exception);
  }
}
