package com.selnolia.api.appservices.payment;

import com.selnolia.bean.simple.IDataPaymentGateway;

/**
 * Gives the credit card payment handler of a partner.
 */
public interface ICreditCardPaymentHandlerFactory {

  ICreditCardPaymentHandler getHandler(IDataPaymentGateway paymentGateway) throws PaymentException;
}
