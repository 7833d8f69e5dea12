package com.selnolia.api.appservices.payment;

/**
 * What a payment gateway answered to a credit card request.
 */
public interface ICreditCardResponse {

  /** True when the request was approved. */
  boolean isSuccess();

  /** The key of the transaction history record of the request. */
  Long getTransactionKey();

  /** For an authorization with capture, the key of the capture's history record. */
  Long getSecondaryTransactionKey();

  int getResponseCode();

  String getResponseString();
}
