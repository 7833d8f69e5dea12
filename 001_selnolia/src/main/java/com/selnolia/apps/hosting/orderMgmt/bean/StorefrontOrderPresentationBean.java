/*
 * Presents a storefront order: builds storefront line item beans, reads shipping and tax from the
 * stored order once it is placed and unchanged, and decides per payment whether its number is
 * shown masked. Masking depends on payment type, whether the supplier is an enterprise partner,
 * the user's roles, order status and the supplier's payment gateway setup.
 */
package com.selnolia.apps.hosting.orderMgmt.bean;

import com.selnolia.api.apps.commerce.CommerceUtils;
import com.selnolia.api.apps.commerce.IInquiryListLineItem;
import com.selnolia.api.apps.commerce.InquiryListAPIException;
import com.selnolia.api.apps.hosting.orderMgmt.IStorefrontOrder;
import com.selnolia.api.apps.hosting.orderMgmt.IStorefrontOrderLineItem;
import com.selnolia.api.apps.hosting.orderMgmt.IStorefrontOrderStateMachineConstants;
import com.selnolia.api.apps.profileMgr.partnerMgr.IPartnerMgrAPI;
import com.selnolia.api.appservices.payment.IOrderPaymentHelper;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.bean.simple.IRdOILHeader;
import com.selnolia.bean.simple.IRdOrder;
import com.selnolia.bean.simple.OILPaymentBean;
import com.selnolia.reference.apps.commerce.bean.LineItemPresentationBean;
import com.selnolia.reference.apps.orderMgmt.oil.bean.OrderInquiryListPresentationBean;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Storefront order presentation bean.
 */
public class StorefrontOrderPresentationBean extends OrderInquiryListPresentationBean {
  private static final Logger log = LogManager.getLogger(StorefrontOrderPresentationBean.class);

  public StorefrontOrderPresentationBean(IStorefrontOrder list) throws InquiryListAPIException{
    // Promotions are not filled by default.
    this(list, new Boolean(false));
  }
  
  public StorefrontOrderPresentationBean(IStorefrontOrder list, Boolean bFillPromotions) throws InquiryListAPIException{
    super(list, bFillPromotions);
  }

  /**
   * Overriden to use StorefrontOrderLineItemPresentationBean.
   */
  @Override
  public LineItemPresentationBean createLineItemPresentationBean(IInquiryListLineItem li) {
    // The line bean is created through OMWrapper with this order bean and the line cast to
    // IStorefrontOrderLineItem.
    try {
      StorefrontOrderLineItemPresentationBean lineItemPresentationBean =
          (StorefrontOrderLineItemPresentationBean)
          OMWrapper.getObject(StorefrontOrderLineItemPresentationBean.class, this,
                              (IStorefrontOrderLineItem)li);
      return lineItemPresentationBean;
    } catch (ICCException e) {
      log.info(e.getMessage());
    }
    // On ICCException the message is logged at info level and null is returned, so callers must
    // handle a missing line bean.
    return null;
  }

  // methods which retrieve data from rdOrder if order is placed.
  
  /**
   * Overriden to retrieve shipping amount from rdOrder if Order is placed.
   */
  @Override
  public BigDecimal getTotalShipping() throws ICCException {
    IStorefrontOrder storefrontOrder = (IStorefrontOrder)iList;
    // Stored charges are used only when the order is placed and has no pending changes; otherwise
    // the superclass computes the amount.
    if (storefrontOrder.isPlacedOrder() && !storefrontOrder.isDirty()) {
      IRdOrder order = (IRdOrder)storefrontOrder.getDataBean();
      return order.getShippingCharges();
    }
    return super.getTotalShipping();
  }
  
  /**
   * Overriden to retrieve total tax amount from rdOrder if Order is placed.
   */
  @Override
  public BigDecimal getTotalTax() throws ICCException {
    IStorefrontOrder storefrontOrder = (IStorefrontOrder)iList;
    // Same rule as getTotalShipping: stored tax for a placed, unchanged order, otherwise computed.
    if (storefrontOrder.isPlacedOrder() && !storefrontOrder.isDirty()) {
      IRdOrder order = (IRdOrder)storefrontOrder.getDataBean();
      return order.getTax();
    }
    return super.getTotalTax();
  }
  
  
  @Override
  public Map getMaskedPaymentNumber(IRdOILHeader supplierHeader)  throws ICCException { 
   // Maps each raw order payment number to the text to display; a repeated number keeps the last
   // value written.
   Map map = new HashMap();
   Iterator oilPaymentIter = supplierHeader.getOILPaymentIterator();
   OILPaymentBean oilPaymentBean = null;
   while (oilPaymentIter.hasNext()) {
     oilPaymentBean = (OILPaymentBean) oilPaymentIter.next();
     String orderPaymentNumber = oilPaymentBean.getOrderPaymentNumber();
     // A null payment type is treated like any type other than 10 or 30 and is shown unmasked.
     Long paymentType = oilPaymentBean.getPaymentType();
     // payment types 10 and 30 carry card numbers that may need masking
     if(paymentType != null && (paymentType.longValue() == 10L || paymentType.longValue() == 30L)) { 
       // get payment number for credit card
       // check for privileges of the user that is currently logged in
       IOrderPaymentHelper paymentHelper = (IOrderPaymentHelper) OMWrapper.getObjectByName("com.selnolia.api.appservices.payment.IOrderPaymentHelper");
       // The masked form is computed before the visibility checks below, which choose between it
       // and the raw number.
       String maskedOrderPaymentNumber = paymentHelper.getMaskedCreditCardNumber(orderPaymentNumber);
       
       Long supplierKey = supplierHeader.getSupplierKey();
       IPartnerMgrAPI iPartnerMgrAPI = (IPartnerMgrAPI)OMWrapper.getObject(IPartnerMgrAPI.class);
       // For an enterprise partner supplier the number is always masked, whatever the user's role.
       if (iPartnerMgrAPI.isEnterprisePartner(supplierKey)) {
         map.put(orderPaymentNumber, maskedOrderPaymentNumber);
       } else if (CommerceUtils.getCurrentUser().getRoles().indexOf("Partner.StorefrontAdministrator") == -1) {
         // not a storefront admin -> always masked
         map.put(orderPaymentNumber, maskedOrderPaymentNumber);
       } else {
          // storefront admin
         IRdOrder order = (IRdOrder) iList.getDataBean();
         // Example: an admin viewing an IN_PROCESS order whose supplier has no payment gateway
         // sees the raw number; the same order with a configured gateway shows it masked.
         if(IStorefrontOrderStateMachineConstants.IN_PROCESS.equals(order.getOrderStatus()) && !paymentHelper.isPaymentGatewayConfiguredForPartner(supplierKey)) {
           // in-process order without a configured payment gateway -> visible
           map.put(orderPaymentNumber, orderPaymentNumber);
         } else {
           // otherwise -> masked
           map.put(orderPaymentNumber, maskedOrderPaymentNumber);
         }
       }
     } else {
       // For example, a payment of type 20 maps its number to itself.
       map.put(orderPaymentNumber, orderPaymentNumber);
     }
   }
   return map;
 }


  
}
