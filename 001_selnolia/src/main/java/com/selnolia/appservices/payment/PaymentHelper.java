package com.selnolia.appservices.payment;

import com.selnolia.api.appservices.payment.ICreditCardPaymentHandler;
import com.selnolia.api.appservices.payment.ICreditCardPaymentHandlerFactory;
import com.selnolia.api.appservices.payment.ICreditCardResponse;
import com.selnolia.api.appservices.payment.IPaymentHelper;
import com.selnolia.api.appservices.payment.PaymentException;
import com.selnolia.api.dataservices.NoDataFoundException;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.bean.simple.CreditCardTransactionHistoryBean;
import com.selnolia.bean.simple.IDataCreditCardTransactionHistory;
import com.selnolia.bean.simple.IDataPaymentGateway;
import com.selnolia.bean.simple.PaymentGatewayBean;

import java.sql.Timestamp;
import java.util.Calendar;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Payment helpers that need no order: the payment gateway a partner has set up (PaymentGateway,
 * one per partner), its handler, the transaction history of earlier requests, and card number
 * masking and checks.
 */
public class PaymentHelper implements IPaymentHelper {

  private static final Logger log = LogManager.getLogger(PaymentHelper.class);

  /**
   * Keeps the last four characters; "4111111111111111" gives "XXXXXXXXXXXX1111". A null number
   * gives null.
   */
  public String getMaskedCreditCardNumber(String cardNumber) {
    if (cardNumber == null) {
      return null;
    }
    int keep = Math.min(4, cardNumber.length());
    StringBuffer masked = new StringBuffer();
    for (int i = 0; i < cardNumber.length() - keep; i++) {
      masked.append('X');
    }
    masked.append(cardNumber.substring(cardNumber.length() - keep));
    return masked.toString();
  }

  /**
   * A card number is 13 to 19 digits (spaces and dashes ignored) that pass the Luhn check; the card
   * type is not checked against the number.
   */
  public boolean isValidCreditCardNumberFormat(String cardNumber, Long cardType) {
    if (cardNumber == null) {
      return false;
    }
    StringBuffer digits = new StringBuffer();
    for (int i = 0; i < cardNumber.length(); i++) {
      char c = cardNumber.charAt(i);
      if (Character.isDigit(c)) {
        digits.append(c);
      } else if (c != ' ' && c != '-') {
        return false;
      }
    }
    if (digits.length() < 13 || digits.length() > 19) {
      return false;
    }
    int sum = 0;
    boolean doubleIt = false;
    for (int i = digits.length() - 1; i >= 0; i--) {
      int d = digits.charAt(i) - '0';
      if (doubleIt) {
        d *= 2;
        if (d > 9) {
          d -= 9;
        }
      }
      sum += d;
      doubleIt = !doubleIt;
    }
    return sum % 10 == 0;
  }

  /**
   * Required when the partner's configured gateway asks for the card verification number.
   */
  public boolean isCVNumberRequiredForPartner(Long partnerKey) {
    try {
      IDataPaymentGateway gateway = getPaymentGatewayForPartner(partnerKey);
      if (!isPaymentGatewayConfigured(gateway)) {
        return false;
      }
      Boolean required = gateway.getCVNumberRequired();
      return (required != null) && required.booleanValue();
    } catch (PaymentException e) {
      log.error(e.getMessage(), e);
      return false;
    }
  }

  public boolean isPaymentGatewayConfiguredForPartner(Long partnerKey) {
    try {
      return isPaymentGatewayConfigured(getPaymentGatewayForPartner(partnerKey));
    } catch (PaymentException e) {
      log.error(e.getMessage(), e);
      return false;
    }
  }

  public Timestamp calculateExpirationDate(int month, int year) {
    Calendar cal = Calendar.getInstance();
    cal.clear();
    cal.set(year, month, 1, 0, 0, 0);
    return new Timestamp(cal.getTimeInMillis());
  }

  /**
   * The partner's gateway, or null when the partner has none.
   */
  protected IDataPaymentGateway getPaymentGatewayForPartner(Long partnerKey) throws PaymentException {
    try {
      PaymentGatewayBean gateway = (PaymentGatewayBean) OMWrapper.getObjectByName(
          "com.selnolia.bean.simple.PaymentGatewayBean");
      gateway.setPartnerKey(partnerKey);
      gateway.restore(-1, false);
      return gateway;
    } catch (NoDataFoundException e) {
      return null;
    } catch (ICCException e) {
      throw new PaymentException(e);
    }
  }

  /**
   * A gateway counts as configured when it exists and names a gateway type (0 means none).
   */
  protected boolean isPaymentGatewayConfigured(IDataPaymentGateway gateway) {
    return (gateway != null) && (gateway.getGatewayType() != null)
        && (gateway.getGatewayType().longValue() != 0L);
  }

  protected ICreditCardPaymentHandler getCreditCardPaymentHandler(IDataPaymentGateway gateway)
      throws PaymentException {
    try {
      ICreditCardPaymentHandlerFactory factory = (ICreditCardPaymentHandlerFactory) OMWrapper.getObject(
          ICreditCardPaymentHandlerFactory.class);
      return factory.getHandler(gateway);
    } catch (PaymentException e) {
      throw e;
    } catch (ICCException e) {
      throw new PaymentException(e);
    }
  }

  /**
   * The history record of an earlier request, by the transaction key its response gave.
   */
  protected IDataCreditCardTransactionHistory getTransactionHistoryRecord(Long transactionKey)
      throws PaymentException {
    try {
      CreditCardTransactionHistoryBean history = (CreditCardTransactionHistoryBean) OMWrapper.getObjectByName(
          "com.selnolia.bean.simple.CreditCardTransactionHistoryBean");
      history.setCreditCardTransactionHistoryKey(transactionKey);
      history.restore(-1, false);
      return history;
    } catch (ICCException e) {
      throw new PaymentException(e);
    }
  }

  /**
   * Reverses an authorization through the gateway of the partner it was made for; null when that
   * partner no longer has a gateway.
   */
  protected ICreditCardResponse requestAuthorizationReversal(IDataCreditCardTransactionHistory history,
      boolean testRequest, Long requesterKey) throws PaymentException {
    IDataPaymentGateway gateway = getPaymentGatewayForPartner(history.getPartnerKey());
    if (!isPaymentGatewayConfigured(gateway)) {
      return null;
    }
    return getCreditCardPaymentHandler(gateway).requestAuthorizationReversal(history, gateway,
        testRequest, requesterKey);
  }
}
