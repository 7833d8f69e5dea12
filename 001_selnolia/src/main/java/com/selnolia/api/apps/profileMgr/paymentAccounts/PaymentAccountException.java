package com.selnolia.api.apps.profileMgr.paymentAccounts;

import com.selnolia.api.exception.SelnoliaException;

/**
 * Thrown when a payment account (coop or MDF) or its transactions cannot be read, changed or uploaded
 * (not an ICCException: callers catch the two apart).
 */
public class PaymentAccountException extends SelnoliaException {

  public PaymentAccountException() {
    super();
  }

  public PaymentAccountException(String message) {
    super(message);
  }

  public PaymentAccountException(Exception e) {
    super(e);
  }

  public PaymentAccountException(String message, Exception e) {
    super(message, e);
  }
}
