/*
 * Declares the order-level payment calls: the same card checks and masking as IPaymentHelper, plus
 * authorization, reauthorization, settlement and reversal of an order's payments. Each order call
 * answers with an ICreditCardResponse or throws PaymentException, and takes the requester key that
 * the ICreditCardPaymentHandler requests also carry.
 */
package com.selnolia.api.appservices.payment;

import com.selnolia.bean.simple.IDataOrder;

/**
 * Authorizes, reauthorizes and reverses the payments of an order.
 */
public interface IOrderPaymentHelper {

  boolean isCVNumberRequiredForPartner(Long partnerKey);

  String getMaskedCreditCardNumber(String cardNumber);

  boolean isValidCreditCardNumberFormat(String cardNumber, Long cardType);

  boolean isPaymentGatewayConfiguredForPartner(Long partnerKey);

  ICreditCardResponse performAuthorizationReversal(IDataOrder order, Long requesterKey) throws PaymentException;

  ICreditCardResponse performSettlement(IDataOrder order, Long requesterKey) throws PaymentException;

  ICreditCardResponse performReauthorization(IDataOrder order, boolean throwExceptionOnAuthorizationDecline, boolean throwExceptionForReversalErrors, Long requesterKey) throws PaymentException;

  ICreditCardResponse performAuthorization(IDataOrder order, boolean throwExceptionOnDecline, Long requesterKey) throws PaymentException;
}
