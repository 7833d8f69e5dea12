/*
 * Every field is set once in the constructor and read by a plain getter. The success flag is
 * stored next to the response code and text rather than derived from them, so callers check
 * isSuccess directly. The fields are protected, so subclasses and package code can still change
 * them.
 */
package com.selnolia.appservices.payment;

import com.selnolia.api.appservices.payment.ICreditCardResponse;

/**
 * A payment gateway's answer to a credit card request.
 */
public class CreditCardResponse implements ICreditCardResponse {

  protected boolean success;
  protected int responseCode;
  protected String responseString;
  protected Long transactionKey;
  protected Long secondaryTransactionKey;

  public CreditCardResponse(boolean success, int responseCode, String responseString,
      Long transactionKey, Long secondaryTransactionKey) {
    this.success = success;
    this.responseCode = responseCode;
    this.responseString = responseString;
    this.transactionKey = transactionKey;
    this.secondaryTransactionKey = secondaryTransactionKey;
  }

  public boolean isSuccess() {
    return success;
  }

  public int getResponseCode() {
    return responseCode;
  }

  public String getResponseString() {
    return responseString;
  }

  public Long getTransactionKey() {
    return transactionKey;
  }

  public Long getSecondaryTransactionKey() {
    return secondaryTransactionKey;
  }
}
