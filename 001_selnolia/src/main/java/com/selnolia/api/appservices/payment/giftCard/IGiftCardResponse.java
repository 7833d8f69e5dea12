package com.selnolia.api.appservices.payment.giftCard;

/**
 * What a gift card gateway answered to an authorization.
 */
public interface IGiftCardResponse {

  /** True when the amount was authorized on the card. */
  boolean getIsSuccess();
}
