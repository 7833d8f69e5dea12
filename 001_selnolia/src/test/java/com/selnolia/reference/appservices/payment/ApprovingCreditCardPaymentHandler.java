/*
 * Approves every card request and records each one as a transaction history row. The three
 * account-based requests pass the account's card number and the requested amount to approved. A
 * reversal instead takes the payment number and reply amount of the authorization it reverses.
 * approved persists the history row, stamped with the gateway's partner key, and returns an
 * approving response that carries the new row's key.
 */
package com.selnolia.reference.appservices.payment;

import com.selnolia.api.appservices.payment.ICreditCardAccount;
import com.selnolia.api.appservices.payment.ICreditCardPaymentHandler;
import com.selnolia.api.appservices.payment.ICreditCardResponse;
import com.selnolia.api.appservices.payment.PaymentException;
import com.selnolia.api.exception.ICCException;
import com.selnolia.appservices.payment.CreditCardResponse;
import com.selnolia.bean.simple.CreditCardTransactionHistoryBean;
import com.selnolia.bean.simple.IDataCreditCardTransactionHistory;
import com.selnolia.bean.simple.IDataPaymentGateway;

import java.math.BigDecimal;

/**
 * A card gateway of the tests (gateway type 90, test object map) that approves every request: it
 * writes a transaction history record whose key the response carries.
 */
public class ApprovingCreditCardPaymentHandler implements ICreditCardPaymentHandler {

  public ICreditCardResponse requestAuthorization(ICreditCardAccount account, IDataPaymentGateway gateway,
      BigDecimal amount, String orderNumber, Long currencyCode, boolean testRequest, Long requesterKey)
      throws PaymentException {
    return approved(account.getCardNumber(), gateway, amount);
  }

  public ICreditCardResponse requestAuthorizationAndCapture(ICreditCardAccount account, IDataPaymentGateway gateway,
      BigDecimal amount, String orderNumber, Long currencyCode, boolean testRequest, Long requesterKey)
      throws PaymentException {
    return approved(account.getCardNumber(), gateway, amount);
  }

  public ICreditCardResponse requestCapture(ICreditCardAccount account, IDataPaymentGateway gateway, BigDecimal amount,
      String orderNumber, Long currencyCode, String authorizationID, boolean testRequest, Long requesterKey)
      throws PaymentException {
    return approved(account.getCardNumber(), gateway, amount);
  }

  public ICreditCardResponse requestAuthorizationReversal(IDataCreditCardTransactionHistory authorization,
      IDataPaymentGateway gateway, boolean testRequest, Long requesterKey) throws PaymentException {
    // A reversal has no account, so the card number and amount come from the authorization record.
    return approved(authorization.getPaymentNumber(), gateway, authorization.getReplyAmount());
  }

  private static ICreditCardResponse approved(String cardNumber, IDataPaymentGateway gateway, BigDecimal amount)
      throws PaymentException {
    try {
      CreditCardTransactionHistoryBean history = new CreditCardTransactionHistoryBean();
      // System.nanoTime gives each request in the JVM its own request ID.
      history.setRequestID("TEST-" + System.nanoTime());
      history.setPaymentNumber(cardNumber);
      history.setReplyAmount(amount);
      history.setPartnerKey(gateway.getPartnerKey());
      history.persist(false);
      // The key is read after persist, so the response refers to the stored row.
      return new CreditCardResponse(true, 0, "Approved", history.getCreditCardTransactionHistoryKey(), null);
    } catch (ICCException e) {
      throw new PaymentException(e);
    }
  }
}
