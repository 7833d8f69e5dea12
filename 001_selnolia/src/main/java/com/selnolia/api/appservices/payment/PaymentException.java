package com.selnolia.api.appservices.payment;

import com.selnolia.api.exception.ICCException;

/**
 * Thrown when a payment cannot be authorized or processed.
 */
public class PaymentException extends ICCException {

  public PaymentException(String message) {
    super(message);
  }

  public PaymentException(Exception exception) {
    super(exception);
  }

  public PaymentException(String message, Exception exception) {
    super(message, exception);
  }
}
