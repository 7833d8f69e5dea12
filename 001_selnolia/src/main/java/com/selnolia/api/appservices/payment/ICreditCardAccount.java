package com.selnolia.api.appservices.payment;

/**
 * A credit card as a payment account. Implementations are created through the object map with
 * (IPaymentAccountHolder holder, Long cardType, String cardNumber, Date expiration[, String
 * cvNumber]).
 */
public interface ICreditCardAccount {

  /** The card type as a code of lookup type CreditCardType. */
  Long getCardType();

  String getCardNumber();
}
