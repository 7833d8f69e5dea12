package com.selnolia.appservices.payment;

import com.selnolia.api.appservices.payment.ICreditCardAccount;
import com.selnolia.api.appservices.payment.ICreditCardPaymentHandler;
import com.selnolia.api.appservices.payment.ICreditCardResponse;
import com.selnolia.api.appservices.payment.PaymentException;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.i18nbase.SelnoliaI18N;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.bean.simple.CreditCardTransactionHistoryBean;
import com.selnolia.bean.simple.IDataCreditCardTransactionHistory;
import com.selnolia.bean.simple.IDataPaymentGateway;

import java.math.BigDecimal;

/**
 * STAND-IN for a credit card payment gateway (no gateway is contacted). It declines every request
 * (response code 10) unless setApproving(true) was called; then it approves, writing a transaction
 * history record (request id "STANDIN-n") whose key the response carries.
 */
public class StandInCreditCardPaymentHandler implements ICreditCardPaymentHandler {

  /** Response code of a declined request. */
  public static final int DECLINED = 10;

  private static boolean approving = false;
  private static long requestCount = 0;

  /** Whether the stand-in approves (true) or declines (false, the default) from now on. */
  public static synchronized void setApproving(boolean approve) {
    approving = approve;
  }

  public ICreditCardResponse requestAuthorization(ICreditCardAccount account,
      IDataPaymentGateway gateway, BigDecimal amount, String orderNumber, Long currencyCode,
      boolean testRequest, Long requesterKey) throws PaymentException {
    return answer(account.getCardType(), account.getCardNumber(), gateway, amount, requesterKey, false);
  }

  public ICreditCardResponse requestAuthorizationAndCapture(ICreditCardAccount account,
      IDataPaymentGateway gateway, BigDecimal amount, String orderNumber, Long currencyCode,
      boolean testRequest, Long requesterKey) throws PaymentException {
    return answer(account.getCardType(), account.getCardNumber(), gateway, amount, requesterKey, true);
  }

  public ICreditCardResponse requestCapture(ICreditCardAccount account, IDataPaymentGateway gateway,
      BigDecimal amount, String orderNumber, Long currencyCode, String authorizationID,
      boolean testRequest, Long requesterKey) throws PaymentException {
    return answer(account.getCardType(), account.getCardNumber(), gateway, amount, requesterKey, false);
  }

  public ICreditCardResponse requestAuthorizationReversal(
      IDataCreditCardTransactionHistory authorization, IDataPaymentGateway gateway,
      boolean testRequest, Long requesterKey) throws PaymentException {
    return answer(authorization.getCreditCardType(), authorization.getPaymentNumber(), gateway,
        authorization.getReplyAmount(), requesterKey, false);
  }

  private static synchronized boolean isApproving() {
    return approving;
  }

  private ICreditCardResponse answer(Long cardType, String cardNumber, IDataPaymentGateway gateway,
      BigDecimal amount, Long requesterKey, boolean twoRecords) throws PaymentException {
    if (!isApproving()) {
      String text = SelnoliaI18N.getBundle("com.selnolia.reference.appservices.payment.PaymentBundle")
          .getString("standInDeclined");
      return new CreditCardResponse(false, DECLINED, text, null, null);
    }
    Long key = record(cardType, cardNumber, gateway, amount, requesterKey);
    Long secondKey = twoRecords ? record(cardType, cardNumber, gateway, amount, requesterKey) : null;
    return new CreditCardResponse(true, 0, "Approved", key, secondKey);
  }

  private Long record(Long cardType, String cardNumber, IDataPaymentGateway gateway,
      BigDecimal amount, Long requesterKey) throws PaymentException {
    try {
      CreditCardTransactionHistoryBean history = (CreditCardTransactionHistoryBean) OMWrapper.getObjectByName(
          "com.selnolia.bean.simple.CreditCardTransactionHistoryBean");
      long n;
      synchronized (StandInCreditCardPaymentHandler.class) {
        n = ++requestCount;
      }
      history.setRequestID("STANDIN-" + System.currentTimeMillis() + "-" + n);
      history.setCreditCardType(cardType);
      history.setPaymentNumber(cardNumber);
      history.setReplyAmount(amount);
      history.setPartnerKey(gateway.getPartnerKey());
      history.setCreatedBy(requesterKey);
      history.setUpdatedBy(requesterKey);
      history.persist(false);
      return history.getCreditCardTransactionHistoryKey();
    } catch (ICCException e) {
      throw new PaymentException(e);
    }
  }
}
