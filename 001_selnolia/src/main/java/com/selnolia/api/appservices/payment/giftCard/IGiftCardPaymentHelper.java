package com.selnolia.api.appservices.payment.giftCard;

import java.math.BigDecimal;

/**
 * Talks to the gift card gateway of a seller.
 */
public interface IGiftCardPaymentHelper {

  IGiftCardResponse doGiftCardAuthorization(Long sellerKey, String cardNumber, BigDecimal amount,
      Long currencyCode) throws GiftCardException;

  IGiftCardBalanceResponse getGiftCardBalance(String cardNumber, Long sellerKey, Long currencyCode)
      throws GiftCardException;
}
