/*
 * Gift card failures as a PaymentException subtype, so a catch of PaymentException also catches
 * them; each constructor hands its arguments to the matching superclass constructor.
 */
package com.selnolia.api.appservices.payment.giftCard;

import com.selnolia.api.appservices.payment.PaymentException;

/**
 * Thrown when a gift card payment fails.
 */
public class GiftCardException extends PaymentException {

  public GiftCardException(String message) {
    super(message);
  }

  public GiftCardException(Exception exception) {
    super(exception);
  }

  public GiftCardException(String message, Exception exception) {
    super(message, exception);
  }
}
