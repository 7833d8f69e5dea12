package com.selnolia.api.appservices.payment;

import com.selnolia.bean.simple.IDataCreditCardTransactionHistory;
import com.selnolia.bean.simple.IDataPaymentGateway;

import java.math.BigDecimal;

/**
 * Sends credit card requests to one kind of payment gateway (registered in the object map as
 * CreditCardPaymentHandler_<gateway type>).
 */
public interface ICreditCardPaymentHandler {

  ICreditCardResponse requestAuthorization(ICreditCardAccount account, IDataPaymentGateway gateway,
      BigDecimal amount, String orderNumber, Long currencyCode, boolean testRequest, Long requesterKey)
      throws PaymentException;

  ICreditCardResponse requestAuthorizationAndCapture(ICreditCardAccount account,
      IDataPaymentGateway gateway, BigDecimal amount, String orderNumber, Long currencyCode,
      boolean testRequest, Long requesterKey) throws PaymentException;

  /**
   * @param authorizationID the gateway's request id of the authorization being captured
   */
  ICreditCardResponse requestCapture(ICreditCardAccount account, IDataPaymentGateway gateway,
      BigDecimal amount, String orderNumber, Long currencyCode, String authorizationID,
      boolean testRequest, Long requesterKey) throws PaymentException;

  /**
   * Reverses the authorization the history record tells of.
   */
  ICreditCardResponse requestAuthorizationReversal(IDataCreditCardTransactionHistory authorization,
      IDataPaymentGateway gateway, boolean testRequest, Long requesterKey) throws PaymentException;
}
