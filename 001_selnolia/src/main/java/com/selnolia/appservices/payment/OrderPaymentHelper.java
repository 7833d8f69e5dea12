/*
 * Runs credit card and gift card operations for an order: authorization, capture, settlement with
 * one retry, authorization reversal and reauthorization. Each order-level perform method walks to
 * the last OIL header and loops over its payments, filtered by payment type. It calls the
 * per-payment request methods, which choose the gateway from that header's supplier key, build an
 * address, account holder and card account in that order, and pass them to the gateway's handler.
 * Successful responses write transaction keys back onto the payment beans, and later capture and
 * reversal steps read those keys to find the earlier transaction history. A request method returns
 * null when no gateway is configured.
 */
package com.selnolia.appservices.payment;

import com.selnolia.api.apps.commerce.CommerceUtils;
import com.selnolia.api.apps.profileMgr.partnerMgr.IPartnerMgrAPI;
import com.selnolia.api.apps.taskMgr.ITaskFactory;
import com.selnolia.api.appservices.payment.ICreditCardAccount;
import com.selnolia.api.appservices.payment.ICreditCardPaymentHandler;
import com.selnolia.api.appservices.payment.ICreditCardResponse;
import com.selnolia.api.appservices.payment.IOrderPaymentHelper;
import com.selnolia.api.appservices.payment.IPaymentAccountHolder;
import com.selnolia.api.appservices.payment.IPaymentAddress;
import com.selnolia.api.appservices.payment.PaymentException;
import com.selnolia.api.appservices.payment.giftCard.GiftCardException;
import com.selnolia.api.appservices.payment.giftCard.IGiftCardPaymentHelper;
import com.selnolia.api.appservices.payment.giftCard.IGiftCardResponse;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.i18nbase.SelnoliaI18N;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.bean.simple.IDataCreditCardBillOrderAddress;
import com.selnolia.bean.simple.IDataCreditCardTransactionHistory;
import com.selnolia.bean.simple.IDataOILHeader;
import com.selnolia.bean.simple.IDataOILPayment;
import com.selnolia.bean.simple.IDataOrder;
import com.selnolia.bean.simple.IDataPaymentGateway;
import com.selnolia.bean.simple.IRdOILPayment;
import com.selnolia.bean.simple.IRdOrderInquiryList;
import com.selnolia.bean.simple.OILHeaderBean;
import com.selnolia.bean.simple.OILPaymentBean;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.Calendar;
import java.util.Iterator;
import java.util.ResourceBundle;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class OrderPaymentHelper extends PaymentHelper implements IOrderPaymentHelper {

    /**
     * Used for the warning when settlement finds no configured gateway and for the error logged
     * when a reauthorization's reversal fails.
     */
    private Logger logger = LogManager.getLogger(OrderPaymentHelper.class);
    /**
     * Loaded once per instance and read only by the gift card authorization for its failure
     * message; the other methods load the same bundle locally each time.
     */
    private ResourceBundle resourceBundle = SelnoliaI18N.getBundle("com.selnolia.reference.appservices.payment.PaymentBundle");

    /**
     * Asks the order's gateway handler to authorize an amount against one card payment, and
     * returns null before any handler is resolved when the supplier's gateway is not configured.
     * The objects are built in dependency order: the account holder takes the address, and the
     * card account takes the holder.
     */
    public ICreditCardResponse requestAuthorization(IDataOILPayment oilPayment, 
                                                    IDataOrder order,
                                                    BigDecimal amount,
                                                    Long requesterKey) throws PaymentException {
        try {
            
            IDataPaymentGateway paymentGateway = getPaymentGatewayForOrder(order);
            if (!isPaymentGatewayConfigured(paymentGateway)) {
                return null;
            }
        
            IPaymentAddress addr = createPaymentAddress(oilPayment);
            IPaymentAccountHolder iaholder = createAccountHolder(order, addr, oilPayment);
            ICreditCardAccount cca = createCCAccount(oilPayment, iaholder);
            
            ICreditCardPaymentHandler handler = getCreditCardPaymentHandler(paymentGateway);              
        
            ICreditCardResponse ccRes = null;
        
            // The order number and currency come from the order rather than from the payment, so
            // every payment on one order is sent with the same order number and currency.
            ccRes = handler.requestAuthorization(cca, 
                                                 paymentGateway,
                                                 amount,
                                                 order.getOrderNumber(),
                                                 order.getCurrencyLookupCode(), 
                                                 false,
                                                 requesterKey);
            return ccRes; 
            
        } catch (PaymentException pe) {
            throw pe;
        }
    }
    
    /**
     * Follows the same steps as requestAuthorization but calls the handler's combined
     * authorize-and-capture. performSettlement uses it as the retry after a declined capture and
     * reads both the primary and the secondary transaction key from its response.
     */
    public ICreditCardResponse requestAuthorizationAndCapture(IDataOILPayment oilPayment, 
                                                              IDataOrder order,
                                                              BigDecimal amount,
                                                              Long requesterKey) throws PaymentException {
        try {
        
            IDataPaymentGateway paymentGateway = getPaymentGatewayForOrder(order);
            if (!isPaymentGatewayConfigured(paymentGateway)) {
                return null;
            }
        
            IPaymentAddress addr = createPaymentAddress(oilPayment);
            IPaymentAccountHolder iaholder = createAccountHolder(order, addr, oilPayment);
            ICreditCardAccount cca = createCCAccount(oilPayment, iaholder);
            
            ICreditCardPaymentHandler handler = getCreditCardPaymentHandler(paymentGateway);              
        
            ICreditCardResponse ccRes = null;
        
            ccRes = 
                 handler.requestAuthorizationAndCapture(cca, 
                                                        paymentGateway,
                                                        amount, 
                                                        order.getOrderNumber(),
                                                        order.getCurrencyLookupCode(), 
                                                        false,
                                                        requesterKey);
            return ccRes; 
                                         
        } catch (PaymentException pe) {
            throw pe;
        }
    }

    /**
     * Builds the card account from the payment bean's card number, card type, expiration and
     * optional verification number, attached to the given holder.
     */
    protected ICreditCardAccount createCCAccount(IRdOILPayment bean, 
                                                 IPaymentAccountHolder iaholder) throws PaymentException {
        try {
            // The expiration is normalized to the first day of its month at midnight in the
            // default time zone, so any day or time within the same month produces the same Date.
            Calendar cal = Calendar.getInstance();
            cal.setTime(bean.getPaymentExpirationDate());
            cal.set(Calendar.DATE, 1);
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            
            String cardNumber = bean.getOrderPaymentNumber();
            Long cardType = bean.getCreditCardType();

            String cvNumber = bean.getCVNumber();
            
            ICreditCardAccount cca;
            
            // The verification number is passed only when present; when it is null, the lookup
            // without that argument is used instead of passing null through.
            if (cvNumber != null) {
                cca = (ICreditCardAccount)OMWrapper.getObject(ICreditCardAccount.class, 
                                                              iaholder, 
                                                              cardType, 
                                                              cardNumber,
                                                              cal.getTime(),
                                                              cvNumber);
            } else {
                cca = (ICreditCardAccount)OMWrapper.getObject(ICreditCardAccount.class, 
                                                              iaholder, 
                                                              cardType, 
                                                              cardNumber,
                                                              cal.getTime());
            }
            
            return cca;
        }
        catch (ICCException e) {
            // ICCException from the object lookup is wrapped, so callers of the request methods
            // handle only PaymentException.
            throw new PaymentException(e);
        }
    }
    
    /**
     * The holder's names come from the payment's cardholder fields, while its user key is the
     * order's getOwnedBy value, so the named cardholder and the recorded user can differ.
     */
    protected IPaymentAccountHolder createAccountHolder(IRdOrderInquiryList bean, 
                                                        IPaymentAddress addr, 
                                                        IRdOILPayment paymentHeader) throws 
                                                                                     PaymentException {
        try {
            IPaymentAccountHolder iaholder = (IPaymentAccountHolder)OMWrapper.getObject(IPaymentAccountHolder.class);

            iaholder.setHolderFirstName(paymentHeader.getCreditCardHolderFirstName());
            iaholder.setHolderMiddleName(paymentHeader.getCreditCardHolderMiddleName());
            iaholder.setHolderLastName(paymentHeader.getCreditCardHolderLastName());
            iaholder.setHolderBillToAddress(addr);

            iaholder.setUserKey(bean.getOwnedBy());
            return iaholder;
        } catch (ICCException e) {
            throw new PaymentException(e);
        }
    }

    /**
     * Runs through the whole header iterator and keeps the last element, so headers A, B, C give C
     * and an empty iterator gives null.
     */
    protected IDataOILHeader findLastHeader(IRdOrderInquiryList bean) {
        Iterator iter = bean.getOILHeaderIterator();
        IDataOILHeader header = null;
        while (iter.hasNext()) {
            header = (IDataOILHeader)iter.next();        
        }
        return header;
    }

    /**
     * Copies the billing address fields from the payment's bill-order address bean, and the email
     * from the payment itself, into a new IPaymentAddress obtained from OMWrapper.
     */
    protected IPaymentAddress createPaymentAddress(IDataOILPayment oilPayment) throws PaymentException {
        try {
            IPaymentAddress addr = (IPaymentAddress)OMWrapper.getObject(IPaymentAddress.class);
            IDataCreditCardBillOrderAddress paymentBillAddress = oilPayment.getCreditCardBillOrderAddressBean();
            addr.setAddress1(paymentBillAddress.getAddress1());
            addr.setAddress2(paymentBillAddress.getAddress2());
            addr.setCity(paymentBillAddress.getCity());
            addr.setStateCode(paymentBillAddress.getStateCode());
            addr.setPostalCode(paymentBillAddress.getPostalCode());
            addr.setCountryCode(paymentBillAddress.getCountryCode());
            addr.setEmail(oilPayment.getEmailAddress());
            return addr;
        } catch (ICCException e) {
            throw new PaymentException(e);
        }
    }
    
    /**
     * Captures funds against an earlier authorization of this payment. It returns null when the
     * gateway is not configured or is flagged authorization-only; a null flag counts as false, so
     * the capture goes ahead.
     */
    public ICreditCardResponse requestCapture(IDataOrder order, 
                                              BigDecimal amount,
                                              Long requesterKey, 
                                              IDataOILPayment bean) throws PaymentException {
        try {
            IDataPaymentGateway paymentGateway = getPaymentGatewayForOrder(order);
            
            if (!isPaymentGatewayConfigured(paymentGateway)) {
                return null;
            }
            
            Boolean authorizationOnly = paymentGateway.getAuthorizationOnly();
            if ((authorizationOnly != null) && authorizationOnly.booleanValue()) {
                return null;
            }
        
            IPaymentAddress addr = createPaymentAddress(bean);
            IPaymentAccountHolder iaholder = createAccountHolder(order, addr, bean);
            ICreditCardAccount cca = createCCAccount(bean, iaholder);
            ICreditCardPaymentHandler handler = getCreditCardPaymentHandler(paymentGateway);              
        
            // The payment's authorization transaction key must lead to a history record; that
            // record's request ID is what the handler receives as the authorization ID to capture
            // against.
            IDataCreditCardTransactionHistory history = getTransactionHistoryRecord(bean.getCcAuthorizationTransactionKey());
            String authID = history.getRequestID(); 
            ICreditCardResponse ccRes = null;
        
            ccRes = handler.requestCapture(cca, 
                                           paymentGateway,
                                           amount,
                                           order.getOrderNumber(), 
                                           order.getCurrencyLookupCode(), 
                                           authID, 
                                           false,
                                           requesterKey);
            return ccRes; 
            
        } catch (PaymentException pe) {
            throw pe;
        }
    }  
    
    /**
     * Authorizes each payment of type 10 with a positive amount on the last header and stores each
     * successful transaction key on its payment bean. The returned response comes from the last
     * payment attempted. For example, with two such payments where the first succeeds and the
     * second is declined and throwExceptionOnDecline is false, the first keeps its new key and the
     * declined response is returned.
     */
    public ICreditCardResponse performAuthorization(IDataOrder order,
                                                    boolean throwExceptionOnDecline,
                                                    Long requesterKey) throws PaymentException {
        Iterator iter = order.getOILHeaderIterator();
        OILHeaderBean oil = null;
        while (iter.hasNext()) {
            oil = (OILHeaderBean)iter.next();
        }
        
        OILPaymentBean oilPaymentBean = null;
        Iterator oilPaymentIter = oil.getOILPaymentIterator();
        ICreditCardResponse result = null;
        while (oilPaymentIter.hasNext()) {
            oilPaymentBean = (OILPaymentBean)oilPaymentIter.next();
            // Payments of any other type are skipped and leave result unchanged.
            if (oilPaymentBean.getPaymentType().intValue() != 10) {
                continue;
            }
            
            try {
                // Zero and negative amounts are skipped as well, so result keeps the response from
                // the previous payment, or null if none was sent.
                if (oilPaymentBean.getPaymentAmount().compareTo(new BigDecimal(0)) > 0) {
                    result = requestAuthorization(oilPaymentBean, order, 
                                                  oilPaymentBean.getPaymentAmount(),                   
                                                  requesterKey);
                    if (result != null) {
                        if (result.isSuccess()) {
                            oilPaymentBean.setCcAuthorizationTransactionKey(result.getTransactionKey());
                        } else {
                            // performAuthorizationReversal is run for the whole order before the
                            // decline is raised; the catch below then wraps the raised exception
                            // with the card label.
                            if (throwExceptionOnDecline) {
                                performAuthorizationReversal(order, requesterKey);
                                throw new PaymentException(result.getResponseString());
                            }
                        }
                    }
                }
            } catch (PaymentException pe) {
                // Every PaymentException from this payment, including the decline raised above, is
                // re-raised with a message naming the card, built by createCardLabeledError.
                String errorMessage = createCardLabeledError(oilPaymentBean.getOrderPaymentNumber(), pe.getMessage());
                throw new PaymentException(errorMessage, pe);
            } catch (ICCException e) {
                throw new PaymentException(e);
            }
        }
        return result;        
    }
    
    /**
     * Captures each type 10 payment on the last header against its stored authorization and
     * records the settlement transaction key. A declined capture with a response code other than
     * 60 is retried as a fresh authorize-and-capture. Code 60, or a failed retry, creates a
     * settlement failure task instead of raising an exception.
     */
    public ICreditCardResponse performSettlement(IDataOrder order,
                                                 Long requesterKey) throws PaymentException {
        ICreditCardResponse result = null;

        try {
        
            Iterator iter = order.getOILHeaderIterator();
            OILHeaderBean oil = null;
            while (iter.hasNext()) {
                oil = (OILHeaderBean)iter.next();
            }
            
            OILPaymentBean oilPaymentBean = null;
            Iterator oilPaymentIter = oil.getOILPaymentIterator();
            while (oilPaymentIter.hasNext()) {
                oilPaymentBean = (OILPaymentBean)oilPaymentIter.next();
                if (oilPaymentBean.getPaymentType().intValue() != 10) {
                    continue;
                }
                
                // A type 10 payment without an authorization key ends the method with null right
                // away, so any later payments on the header are not captured.
                if (oilPaymentBean.getCcAuthorizationTransactionKey() == null) {
                    return null;
                }
            
                IDataCreditCardTransactionHistory history = getTransactionHistoryRecord(oilPaymentBean.getCcAuthorizationTransactionKey());
                String authID = history.getRequestID(); 
                // The message is built before the capture so it can be logged on either null
                // return below. requestCapture also returns null for an authorization-only
                // gateway, and that case logs this same message.
                String noLongerConfigured = "Order " + order.getOrderNumber() + " received credit card authorization number " + 
                                           authID + " when placed, but seller key " + order.getStorefrontKey() + " no longer " +
                                            "has an active payment gateway configured.  This order requires manual settlement.";
                                            
                result = requestCapture(order, oilPaymentBean.getPaymentAmount(), requesterKey, oilPaymentBean);
                if (result == null) {
                    logger.warn(noLongerConfigured);
                    return result;
                } else {
                    boolean decision = result.isSuccess();
                    if (decision) {
                        oilPaymentBean.setCcSettlementTransactionKey(result.getTransactionKey());                                              
                    } else {
                        int responseCode = result.getResponseCode();
                        if (responseCode != 60) {
                            /*
                             * unless the response code is 60, try authorizing and capturing again
                             */
                            result = requestAuthorizationAndCapture(oilPaymentBean, order, 
                                                                    oilPaymentBean.getPaymentAmount(), requesterKey);
                            if (result == null) {
                                logger.warn(noLongerConfigured);
                                return result;
                            } else {
                                if (result.isSuccess()) {
                                    oilPaymentBean.setCcAuthorizationTransactionKey(result.getTransactionKey());
                                    // A successful retry replaces the original authorization key
                                    // with the new one and takes the settlement key from the
                                    // combined response's secondary transaction key.
                                    oilPaymentBean.setCcSettlementTransactionKey(result.getSecondaryTransactionKey());
                                } else {
                                    // A task is requested for each payment whose retry fails, so
                                    // one order can produce more than one task.
                                    createTaskForSettlementFailure(order);
                                }
                            }
                        } else {
                            /*
                             * response code 60: don't try again, just create the task
                             */
                             createTaskForSettlementFailure(order);
                        }
                    }
                }
            }        
        } catch (PaymentException pe) {
            throw pe;
        } catch (ICCException e) {
            throw new PaymentException(e);       
        }        
        return result;        
    }

    /**
     * Reverses the stored authorization of each type 10 payment on the last header through the
     * inherited requestAuthorizationReversal and returns the last reversal response. It returns
     * null as soon as it meets a type 10 payment with no authorization key, and it does not clear
     * the keys it reverses.
     */
    public ICreditCardResponse performAuthorizationReversal(IDataOrder order,
                                                            Long requesterKey) throws PaymentException {
        ICreditCardResponse result = null;

        try {
        
            Iterator iter = order.getOILHeaderIterator();
            OILHeaderBean oil = null;
            while (iter.hasNext()) {
                oil = (OILHeaderBean)iter.next();
            }
            
            OILPaymentBean oilPaymentBean = null;
            Iterator oilPaymentIter = oil.getOILPaymentIterator();
            while (oilPaymentIter.hasNext()) {
                oilPaymentBean = (OILPaymentBean)oilPaymentIter.next();
                if (oilPaymentBean.getPaymentType().intValue() != 10) {
                    continue;
                }
                
                if (oilPaymentBean.getCcAuthorizationTransactionKey() == null) {
                    return null;
                }
            
                IDataCreditCardTransactionHistory history = getTransactionHistoryRecord(oilPaymentBean.getCcAuthorizationTransactionKey());
                result = requestAuthorizationReversal(history, false, requesterKey);

            }        
        } catch (PaymentException pe) {
            throw pe;
        }        
        return result;        
    }
    
    /**
     * Brings each type 10 payment's authorization in line with the payment's current amount, card
     * number and card type. A payment with no earlier authorization is simply authorized, and an
     * unchanged one is kept. A changed one with a non-positive amount is only reversed and its key
     * cleared. Otherwise a new authorization is obtained first, and the old one is reversed only
     * after the new one succeeds.
     */
    public ICreditCardResponse performReauthorization(IDataOrder order, 
                                                      boolean throwExceptionOnAuthorizationDecline,
                                                      boolean throwExceptionForReversalErrors, 
                                                      Long requesterKey) throws PaymentException {

        Iterator iter = order.getOILHeaderIterator();
        OILHeaderBean oil = null;
        while (iter.hasNext()) {
            oil = (OILHeaderBean)iter.next();
        }
        
        OILPaymentBean oilPaymentBean = null;
        Iterator oilPaymentIter = oil.getOILPaymentIterator();
        ICreditCardResponse result = null;
        while (oilPaymentIter.hasNext()) {
            oilPaymentBean = (OILPaymentBean)oilPaymentIter.next();
            if (oilPaymentBean.getPaymentType().intValue() != 10) {
                continue;
            }
            try {
                Long origAuthorizationKey = oilPaymentBean.getCcAuthorizationTransactionKey();
                if (origAuthorizationKey == null) {
                    /*
                     * there was no original authorization.  just try to authorize and don't perform any 
                     * authorization reversals.
                     */
                    if (oilPaymentBean.getPaymentAmount().compareTo(new BigDecimal(0)) > 0) {
                        // This branch ignores throwExceptionOnAuthorizationDecline: a declined
                        // response leaves the key null and the loop continues.
                        result = requestAuthorization(oilPaymentBean, order, 
                                                      oilPaymentBean.getPaymentAmount(),                   
                                                      requesterKey);
                        //no payment gateway configured?  can't proceed without one.
                        if (result == null) {
                            return result;
                        }
                        if (result.isSuccess()) {
                            oilPaymentBean.setCcAuthorizationTransactionKey(result.getTransactionKey());
                        } 
                    }
                } else {
                    /*
                     * check if any credit card fields have actually changed.     
                     */
                    IDataCreditCardTransactionHistory history = getTransactionHistoryRecord(origAuthorizationKey);
                    // Both amounts go through the same CommerceUtils rounding and are compared
                    // with compareTo, which ignores scale, so 10.0 and 10.00 count as equal. The
                    // card number and card type must also match the history record for the old
                    // authorization to be kept.
                    if (CommerceUtils.roundAmountForDeltaCalculation(oilPaymentBean.getPaymentAmount()).compareTo(
                         CommerceUtils.roundAmountForDeltaCalculation(history.getReplyAmount())) == 0 &&
                         oilPaymentBean.getOrderPaymentNumber().equals(history.getPaymentNumber()) &&
                         oilPaymentBean.getCreditCardType().equals(history.getCreditCardType())) {
                        /*
                         * nothing has changed; leave the previous authorization in place without actually reauthorizing
                         * for the same amount.
                         */
                    } else {
                        /*
                         * authorize the new amount and reverse the old authorization.
                         */
                        if (oilPaymentBean.getPaymentAmount().compareTo(new BigDecimal(0)) <= 0) {    
                            /*
                             * payment amount is 0 or negative, so only reverse the old authorization
                             */
                            result = requestAuthorizationReversal(history, false, requesterKey);
                            // With the key cleared, a later performSettlement or
                            // performAuthorizationReversal returns null when it reaches this
                            // payment.
                            oilPaymentBean.setCcAuthorizationTransactionKey(null);
                        } else {
                            /*
                             * payment amount is greater than 0, so authorize it, then reverse the old authorization
                             */                
                            result = requestAuthorization(oilPaymentBean, order, 
                                                          oilPaymentBean.getPaymentAmount(),                   
                                                          requesterKey);                                                      
                            if (result == null) {
                                // With no configured gateway, this payment is skipped and the loop
                                // goes on, unlike the branch for a payment with no earlier
                                // authorization, which returns.
                                continue; 
                            }
                            if (result.isSuccess()) {                            
                                oilPaymentBean.setCcAuthorizationTransactionKey(result.getTransactionKey());
                            } else {
                                /*
                                 * the new authorization failed, so don't reverse the old one
                                 */
                                if (throwExceptionOnAuthorizationDecline) {
                                    // The declined attempt did not replace this payment's key, so
                                    // performAuthorizationReversal reaches the old authorization
                                    // here as well, unless an earlier type 10 payment without a
                                    // key stops it first.
                                    performAuthorizationReversal(order, requesterKey);
                                    throw new PaymentException(result.getResponseString());
                                }
                                else {
                                    continue;
                                }
                            }
                            /*
                             * the new authorization succeeded and its transaction key is set.  the reversal is in a 
                             * try-catch to allow handling when it fails.
                             */
                            try {
                                // From here on, result holds the reversal response, not the new
                                // authorization response.
                                result = requestAuthorizationReversal(history, false, requesterKey);
                            } catch (Exception e) {
                                // Every exception, PaymentException included, lands here. When it
                                // is rethrown as a PaymentException, the outer catch adds the card
                                // label.
                                if (throwExceptionForReversalErrors) {
                                    throw new PaymentException(e);
                                }
                                logger.error("Exception occurred during reauthorization's authorization reversal", e);
                                /*
                                 * the old credit card authorization is still in place, which could be higher than 
                                 * the new total.
                                 */
                                return null;                                   
                            }
                        }
                    }
                }
            } catch (PaymentException pe) {
                String errorMessage = createCardLabeledError(oilPaymentBean.getOrderPaymentNumber(), pe.getMessage());
                throw new PaymentException(errorMessage, pe);
            } catch (ICCException e) {
                throw new PaymentException(e);
            }
        }
        return result;        
    }
    
    /**
     * Creates a system task through ITaskFactory from the order's shopping cart, partner and owner
     * keys, using the localized settlementFailedTaskName text. This happens only when the supplier
     * on the last header is an enterprise partner.
     */
    protected void createTaskForSettlementFailure(IDataOrder order) throws PaymentException {
        try {
            /*
             * look up the last oil header bean to get the supplier key
             */
            Iterator iter = order.getOILHeaderIterator();
            OILHeaderBean oil = null;
            while (iter.hasNext()) {
                oil = (OILHeaderBean)iter.next();
            }            
    
            IPartnerMgrAPI iPartnerMgrAPI = (IPartnerMgrAPI)OMWrapper.getObject(IPartnerMgrAPI.class);
            Long supplierKey = oil.getSupplierKey();
            
            if (!iPartnerMgrAPI.isEnterprisePartner(supplierKey)) {
                /*
                 * if supplier isn't an enterprise partner, we don't want to create the task.
                 */
                return;
            }
            
            ResourceBundle rb = SelnoliaI18N.getBundle("com.selnolia.reference.appservices.payment.PaymentBundle");
            
            ITaskFactory iTaskFactory = (ITaskFactory)OMWrapper.getObject(ITaskFactory.class);            
            Long commerceKey = order.getShoppingCartKey();
            Long partnerKey = order.getPartnerKey();
            Long ownedBy = order.getOwnedBy();
            
            iTaskFactory.createSystemTask(rb.getString("settlementFailedTaskName"), 
                                          "EnterpriseFinancials",
                                          commerceKey, 
                                          new Long(2L), 
                                          partnerKey, 
                                          ownedBy);
        } catch (ICCException e)  {
            throw new PaymentException(e);
        }                                          
    }
    
    /**
     * Runs the raw number through the inherited getMaskedCreditCardNumber, then fills the
     * FOR_CARD_X_ERROR pattern with that number as argument 0 and the original message as argument
     * 1.
     */
    protected String createCardLabeledError(String rawCardNumber, String errorMessage) {

        String cardNumber = getMaskedCreditCardNumber(rawCardNumber);
        
        ResourceBundle rb = SelnoliaI18N.getBundle("com.selnolia.reference.appservices.payment.PaymentBundle");
        MessageFormat mf = new MessageFormat(rb.getString("FOR_CARD_X_ERROR"));
        Object[] args = new Object[] { cardNumber, errorMessage };
        String fullErrorMessage = mf.format(args);
        return fullErrorMessage;
    }    

    /**
     * The gateway is chosen by the supplier key of the last OIL header, which is the same header
     * the perform methods iterate.
     */
    protected IDataPaymentGateway getPaymentGatewayForOrder(IDataOrder order) throws PaymentException {
        Iterator iter = order.getOILHeaderIterator();
        OILHeaderBean header = null;
        while (iter.hasNext()) {
            header = (OILHeaderBean)iter.next();
        }
        Long supplierKey = header.getSupplierKey();
        return getPaymentGatewayForPartner(supplierKey);
    }

    /**
     * Authorizes each payment of type 30 on the last header through the gift card helper, using
     * the header's supplier key as the seller key. A null or unsuccessful response throws, so the
     * loop stops at the first failure. The value returned is the last successful response, or null
     * when there are no type 30 payments.
     */
    public IGiftCardResponse performGiftCardAuthorization(IDataOrder order)
            throws GiftCardException {
        // use the last header's gift card payments
        IDataOILHeader oil = findLastHeader(order);

        OILPaymentBean oilPaymentBean = null;
        Iterator oilPaymentIter = oil.getOILPaymentIterator();
        IGiftCardResponse result = null;
        while (oilPaymentIter.hasNext()) {
            oilPaymentBean = (OILPaymentBean) oilPaymentIter.next();
            if (oilPaymentBean.getPaymentType().intValue() != 30) {
                continue;
            }
            
            // A fresh helper is looked up from OMWrapper for each gift card payment, and a failed
            // lookup is thrown before the try below, so it carries no card label.
            IGiftCardPaymentHelper iGCPaymentHelper = getGiftCardHelper();
            try {
                result = iGCPaymentHelper.doGiftCardAuthorization(oil.getSupplierKey(), // seller key
                        oilPaymentBean.getOrderPaymentNumber(), // gift card number
                        oilPaymentBean.getPaymentAmount(), // amount
                        order.getCurrencyLookupCode()); // currency

                if (result != null) {
                    if (!result.getIsSuccess()) {
                        throw new GiftCardException(resourceBundle.getString("giftcardAuthorizationFailed"));
                    }
                } else {
                    throw new GiftCardException(resourceBundle.getString("giftcardAuthorizationFailed"));
                }
            } catch (GiftCardException pe) {
                // The failure, whether a null response or a decline, is rethrown with the masked
                // card number prefixed by the FOR_CARD_X_ERROR pattern.
                String errorMessage = createCardLabeledError(oilPaymentBean.getOrderPaymentNumber(), pe.getMessage());
                throw new GiftCardException(errorMessage, pe);
            }
        }
        return result;
    }

    /**
     * Turns the ICCException from the object lookup into a GiftCardException, so gift card callers
     * deal with one exception type.
     */
    protected IGiftCardPaymentHelper getGiftCardHelper() throws GiftCardException {
        try {
            IGiftCardPaymentHelper iGCPaymentHelper = (IGiftCardPaymentHelper) OMWrapper.getObject(IGiftCardPaymentHelper.class);
            return iGCPaymentHelper;
        } catch (ICCException e) {
            throw new GiftCardException(e);
        }
    }
}
