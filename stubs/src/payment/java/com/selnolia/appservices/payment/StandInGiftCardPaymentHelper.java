package com.selnolia.appservices.payment;

import com.selnolia.api.appservices.payment.giftCard.GiftCardException;
import com.selnolia.api.appservices.payment.giftCard.IGiftCardBalanceResponse;
import com.selnolia.api.appservices.payment.giftCard.IGiftCardPaymentHelper;
import com.selnolia.api.appservices.payment.giftCard.IGiftCardResponse;

import java.math.BigDecimal;

/**
 * STAND-IN for a gift card gateway (no gateway is contacted): every card has a balance of zero and
 * every authorization is declined. Compiled into 001 from stubs/src/payment/java; the object map
 * registers it for IGiftCardPaymentHelper.
 */
public class StandInGiftCardPaymentHelper implements IGiftCardPaymentHelper {

  public IGiftCardResponse doGiftCardAuthorization(Long sellerKey, String cardNumber,
      BigDecimal amount, Long currencyCode) throws GiftCardException {
    return new IGiftCardResponse() {
      public boolean getIsSuccess() {
        return false;
      }
    };
  }

  public IGiftCardBalanceResponse getGiftCardBalance(String cardNumber, Long sellerKey,
      Long currencyCode) throws GiftCardException {
    return new IGiftCardBalanceResponse() {
      public BigDecimal getAmount() {
        return BigDecimal.ZERO;
      }
    };
  }
}
