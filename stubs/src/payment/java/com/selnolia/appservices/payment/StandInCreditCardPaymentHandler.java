package com.selnolia.appservices.payment;

import com.selnolia.api.appservices.payment.ICreditCardAccount;
import com.selnolia.api.appservices.payment.ICreditCardPaymentHandler;
import com.selnolia.api.appservices.payment.ICreditCardResponse;
import com.selnolia.api.appservices.payment.PaymentException;
import com.selnolia.api.i18nbase.SelnoliaI18N;
import com.selnolia.bean.simple.IDataCreditCardTransactionHistory;
import com.selnolia.bean.simple.IDataPaymentGateway;

import java.math.BigDecimal;

/**
 * STAND-IN for a credit card payment gateway (no gateway is contacted): it declines every request
 * (response code 10). Compiled into 001 from stubs/src/payment/java; the object map registers it
 * for gateway type 10.
 */
public class StandInCreditCardPaymentHandler implements ICreditCardPaymentHandler {

  /** Response code of a declined request. */
  public static final int DECLINED = 10;

  public ICreditCardResponse requestAuthorization(ICreditCardAccount account,
      IDataPaymentGateway gateway, BigDecimal amount, String orderNumber, Long currencyCode,
      boolean testRequest, Long requesterKey) throws PaymentException {
    return declined();
  }

  public ICreditCardResponse requestAuthorizationAndCapture(ICreditCardAccount account,
      IDataPaymentGateway gateway, BigDecimal amount, String orderNumber, Long currencyCode,
      boolean testRequest, Long requesterKey) throws PaymentException {
    return declined();
  }

  public ICreditCardResponse requestCapture(ICreditCardAccount account, IDataPaymentGateway gateway,
      BigDecimal amount, String orderNumber, Long currencyCode, String authorizationID,
      boolean testRequest, Long requesterKey) throws PaymentException {
    return declined();
  }

  public ICreditCardResponse requestAuthorizationReversal(
      IDataCreditCardTransactionHistory authorization, IDataPaymentGateway gateway,
      boolean testRequest, Long requesterKey) throws PaymentException {
    return declined();
  }

  private ICreditCardResponse declined() {
    String text = SelnoliaI18N.getBundle("com.selnolia.reference.appservices.payment.PaymentBundle")
        .getString("standInDeclined");
    return new CreditCardResponse(false, DECLINED, text, null, null);
  }
}
