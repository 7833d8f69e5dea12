/*
 * Finds the credit card payment handler for a payment gateway by building an object name from the
 * gateway type and looking it up through OMWrapper. Any failure in that lookup is turned into a
 * PaymentException that carries a localized message.
 */
package com.selnolia.appservices.payment;

import com.selnolia.api.appservices.payment.ICreditCardPaymentHandler;
import com.selnolia.api.appservices.payment.ICreditCardPaymentHandlerFactory;
import com.selnolia.api.appservices.payment.PaymentException;
import com.selnolia.api.i18nbase.SelnoliaI18N;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.bean.simple.IDataPaymentGateway;

import java.text.MessageFormat;
import java.util.ResourceBundle;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CreditCardPaymentHandlerFactory implements ICreditCardPaymentHandlerFactory {

    private static final String HANDLER_NAME_PREFIX = "CreditCardPaymentHandler_";
    private static final Logger log = LogManager.getLogger(CreditCardPaymentHandlerFactory.class);
    
    public ICreditCardPaymentHandler getHandler(IDataPaymentGateway paymentGateway) 
                                                                                             throws PaymentException {
        
        Long gatewayType = paymentGateway.getGatewayType();
        // A gateway type of 3 gives the name "CreditCardPaymentHandler_3". A null type is
        // concatenated as the text "CreditCardPaymentHandler_null".
        String  handlerName = HANDLER_NAME_PREFIX + gatewayType;
        
        try {
            // The cast is inside the try, so an object of the wrong type is reported through the
            // same PaymentException as a failed lookup, with gatewayType as argument 0 of the
            // noPaymentHandlerForType pattern.
            return (ICreditCardPaymentHandler)OMWrapper.getObjectByName(handlerName);
        } catch (Exception e) {
            ResourceBundle rb = SelnoliaI18N.getBundle("com.selnolia.reference.appservices.payment.PaymentBundle");
            MessageFormat mf = new MessageFormat(rb.getString("noPaymentHandlerForType"));
            Object[] args = new Object[] { gatewayType };
            String fullErrorMessage = mf.format(args);
            throw new PaymentException(fullErrorMessage, e);
        }
    }

}
