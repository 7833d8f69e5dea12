/*
 * Holds the card data given to a constructor. The longer constructor chains to the shorter one and
 * then sets the verification number, which otherwise stays null. Only card type and number have
 * getters here; holder, expiration and cvNumber are reachable only through the protected fields,
 * from subclasses or package code.
 */
package com.selnolia.appservices.payment;

import com.selnolia.api.appservices.payment.ICreditCardAccount;
import com.selnolia.api.appservices.payment.IPaymentAccountHolder;

import java.util.Date;

/**
 * A credit card as a payment account: holder, card type, number, expiration month and, when
 * given, the card verification number.
 */
public class CreditCardAccount implements ICreditCardAccount {

  protected IPaymentAccountHolder holder;
  protected Long cardType;
  protected String cardNumber;
  protected Date expiration;
  protected String cvNumber;

  public CreditCardAccount(IPaymentAccountHolder holder, Long cardType, String cardNumber,
      Date expiration) {
    this.holder = holder;
    this.cardType = cardType;
    this.cardNumber = cardNumber;
    this.expiration = expiration;
  }

  public CreditCardAccount(IPaymentAccountHolder holder, Long cardType, String cardNumber,
      Date expiration, String cvNumber) {
    this(holder, cardType, cardNumber, expiration);
    this.cvNumber = cvNumber;
  }

  public Long getCardType() {
    return cardType;
  }

  public String getCardNumber() {
    return cardNumber;
  }
}
