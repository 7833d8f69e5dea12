package com.selnolia.api.appservices.payment.giftCard;

import java.math.BigDecimal;

/**
 * What a gift card gateway answered to a balance request.
 */
public interface IGiftCardBalanceResponse {

  /** The balance left on the card; negative for a card the gateway does not know. */
  BigDecimal getAmount();
}
