/*
 * Builds outbound order messages for two remote systems, an ERP endpoint and an "OF" fulfillment
 * endpoint, and records whether each send worked. setAndGetBasicVariables must run first: it fills
 * oBizObj, oBean and isEnterprise, which the send paths, address copying, discount building and
 * the quote check all read. sendOrderToERP copies the order into a remote bean, resolves lookup
 * codes, builds a messaging context and posts it. sendOrderToOF first repairs line and bill-to
 * addresses, then copies into an OrderOFDataBean, applies partner, tax, payment, discount and
 * line-number mappings, and posts by JMS queue or HTTP depending on a preference. Failures during
 * the send itself are swallowed and reported only through the order's integration status, "Y" or
 * "N".
 */
package com.selnolia.apps.orderMgmt.orders.bizAPI;

import com.selnolia.api.apps.appUtils.OFUtil;
import com.selnolia.api.apps.appUtils.util.AppsLookupHelper;
import com.selnolia.api.apps.commerce.CommerceUtils;
import com.selnolia.api.apps.commerce.IInquiryListLineItemIterator;
import com.selnolia.api.apps.pricingMgr.PricingActionRecord;
import com.selnolia.api.apps.profileMgr.partnerMgr.IPartnerMgrAPI;
import com.selnolia.api.appservices.stateMachine.IActionHandler;
import com.selnolia.api.appservices.stateMachine.IInput;
import com.selnolia.api.appservices.stateMachine.InputFailedException;
import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.dataservices.DataServicesException;
import com.selnolia.api.dataservices.DsQueryOperators;
import com.selnolia.api.dataservices.IData;
import com.selnolia.api.dataservices.IDsQuery;
import com.selnolia.api.dataservices.QueryHelper;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.msgService.FormPostMsgService;
import com.selnolia.api.msgService.JMSMsgService;
import com.selnolia.api.msgService.MsgContext;
import com.selnolia.api.msgService.MsgService;
import com.selnolia.api.msgService.MsgServiceFactory;
import com.selnolia.api.msgService.OFMsgServiceHelper;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.api.preferences.LegacyPreferences;
import com.selnolia.apps.orderMgmt.oil.bizAPI.OILUtils;
import com.selnolia.bean.simple.CreditCardTransactionHistoryBean;
import com.selnolia.bean.simple.IAccOILHeader;
import com.selnolia.bean.simple.IRdUser;
import com.selnolia.bean.simple.InventoryCollectionBean;
import com.selnolia.bean.simple.OILHeaderBean;
import com.selnolia.bean.simple.OILPaymentBean;
import com.selnolia.bean.simple.OrderAddressBean;
import com.selnolia.bean.simple.OrderBean;
import com.selnolia.bean.simple.OrderCouponDataBean;
import com.selnolia.bean.simple.OrderLineItemBean;
import com.selnolia.bean.simple.OrderOFDataBean;
import com.selnolia.bean.simple.OrderOLPDataBean;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.Vector;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Action-handler base whose protected fields are rewritten on every setAndGetBasicVariables call,
 * so they describe only the order most recently passed in.
 */
public abstract class SendMsgToERPHandler
    implements IActionHandler
{
  private static final Logger log = LogManager.getLogger(com.selnolia.apps.orderMgmt.orders.bizAPI.SendMsgToERPHandler.class);
  protected OrderBean oBean = null;
  protected Order oBizObj = null;
  /**
   * Starts true and is recomputed per order; getMessagingContext uses it to choose between
   * preference-configured ERP settings and the supplier partner's own context.
   */
  protected boolean isEnterprise = true;
  private boolean USE_CURRENT_USER_FOR_ERP_MSGS = false;
  /**
   * Same value as the literal 10 that setBillToOrderAddress and setPaymentDetailsAuthorizationID
   * compare payment types against.
   */
  public static final int PAYMENT_TYPE_CREDIT_CARD = 10;
  
  
  public void performInputAction(IInput input, Object obj,
                                 IRdUser user,
                                 Hashtable ht)
    throws InputFailedException
  {
  }
  
  /**
   * Expects obj to be an Order whose data bean is an OrderBean; any other type fails with
   * ClassCastException before state is set.
   */
  protected void setAndGetBasicVariables(Object obj)
    throws ICCException
  {
    oBizObj = ((Order)obj);
    oBean = ((OrderBean)oBizObj.getDataBean());
    IAccOILHeader firstHeader = oBizObj.getFirstHeader();
    Long supKey = firstHeader.getSupplierKey();
    Long entKey = OILUtils.getEnterprisePartnerKey();
    // The order counts as enterprise when its first header's supplier key equals the enterprise
    // partner key; a null supplier key throws NullPointerException here.
    isEnterprise = supKey.equals(entKey);
  }
  





  /**
   * oBean is the order's own bean; remoteBean is the bean that is actually serialized and sent, so
   * lookup fixes below change only the copy.
   */
  protected void sendOrderToERP(OrderBean oBean, String msgType, OrderBean remoteBean)
    throws ICCException
  {
    log.debug("Trying to send this Order to ERP: - " + oBean);
    

    oBean.copyBean(remoteBean);
    
    OrderFactory factory = (OrderFactory)OMWrapper.getObject(com.selnolia.apps.orderMgmt.orders.bizAPI.OrderFactory.class);
    // Wrapping the copy in an Order lets transient extended attributes from configuration be
    // filled on the copy before it is serialized.
    Order wrappedRemoteBean = factory.getOrder(remoteBean);
    wrappedRemoteBean.populateTransientExtAttributesFromConfigurations();
    
    doLookupWorkarounds(remoteBean);
    
    // Only the first OIL header is read; an order with no headers makes next() throw
    // NoSuchElementException.
    Iterator iter = oBean.getOILHeaderIterator();
    OILHeaderBean ohBean = (OILHeaderBean)iter.next();
    
    Long supKey = ohBean.getSupplierKey();
    
    // Built outside the try block, so a failure to build the context propagates as ICCException
    // instead of setting status "N".
    MsgContext msgContext = getMessagingContext(supKey);
    msgContext.setMessageType(msgType);
    try
    {
      MsgService msgService = MsgServiceFactory.getMsgService(msgContext);
      OrdersUtils.logInfo("Posting Order using message " + msgType + " to " + msgContext.getMsgURL());
      // The full bean is dumped only when logging is at ALL, since it can be large.
      if (OrdersUtils.logLevel() == Level.ALL) {
        OrdersUtils.logVerbose(remoteBean.toString());
      }

      // Any reply from the service is ignored; only the absence of an exception counts as success.
      msgService.service(remoteBean, msgContext);
    }
    catch (Exception e)
    {
      // Exceptions are logged and not rethrown, so callers must read the integration status to
      // learn the send failed.
      OrdersUtils.logVerbose("Exception when sending " + msgType + " XML to ERP:" + e);
      
      oBean.setIntegrationStatus("N");
      return;
    }
    
    oBean.setIntegrationStatus("Y");
  }
  
  /**
   * Turns numeric lookup codes into the currency code and customer type values the message
   * carries; a null code leaves that field as it was, and codes are narrowed to int before lookup.
   */
  protected void doLookupWorkarounds(OrderBean orderBean)
    throws ICCException
  {
    Long curCode = orderBean.getCurrencyLookupCode();
    Long ctCode = orderBean.getCustomerTypeCode();
    
    if (curCode != null) {
      orderBean.setCurrencyCode(AppsLookupHelper.getCurrencyForCode(curCode.intValue()));
    }
    if (ctCode != null) {
      orderBean.setCustomerType(AppsLookupHelper.getCustomerTypeForCode(ctCode.intValue()));
    }
  }
  
  /**
   * In the enterprise case distID is not used: URL, message category, content type and credentials
   * all come from preferences. Otherwise the supplier partner's own context is used, with
   * credentials read from that partner's stored record.
   */
  protected MsgContext getMessagingContext(Long distID)
    throws ICCException
  {
    MsgContext context = null;
    String login = null;
    String pswd = null;
    if (isEnterprise)
    {

      // A fresh context object is obtained from the object manager, so the values set below apply
      // only to this send.
      context = (MsgContext)OMWrapper.getObject(com.selnolia.api.msgService.MsgContext.class);
      String url = LegacyPreferences.getString("C3_Integrator.ERPIntegrationUrl");
      String messageVersion = LegacyPreferences.getString("C3_Integrator.MessageVersion");
      String contentType = LegacyPreferences.getString("C3_Integrator.ContentType");
      
      login = LegacyPreferences.getString("C3_Integrator.DEBSAdminForERP_User");
      pswd = LegacyPreferences.getString("C3_Integrator.DEBSAdminForERP_Password");
      
      context.setMsgURL(url);
      context.setMessageCategory(messageVersion);
      context.setContentType(contentType);
      
      context.setRemoteUserName(login);
      context.setRemotePassword(pswd);
    }
    else
    {
      IPartnerMgrAPI partnerMgrAPI = (IPartnerMgrAPI)OMWrapper.getObject(com.selnolia.api.apps.profileMgr.partnerMgr.IPartnerMgrAPI.class);
      // The partner helper is asked for the context of the distributor key passed in, normally the
      // first header's supplier key.
      context = partnerMgrAPI.getPartnerHelper(distID, false).getMsgContext();
      


      // Restoring by partner key loads that partner's stored login and authenticator, which
      // replace whatever credentials the partner context held.
      InventoryCollectionBean partnerData = (InventoryCollectionBean)OMWrapper.getObjectByName("com.selnolia.bean.simple.InventoryCollectionBean");
      partnerData.setPartnerKey(distID);
      partnerData.restore();
      
      login = partnerData.getUserLogin();
      pswd = partnerData.getUserAuthenticator();
      
      context.setRemoteUserName(login);
      context.setRemotePassword(pswd);
    }
    
    return context;
  }
  
















  public void sendOrderToOF(OrderBean oBean, String msgType, String apiName, OrderOFDataBean oofDataBean)
    throws ICCException
  {
    log.debug("Trying to send this Order to OF: - " + oBean);
    

    // A missing contact partner key is treated as a sign the bean is only partly loaded, so the
    // whole bean is reloaded before mapping.
    if (oBean.getContactPartnerKey() == null)
    {
      log.debug("Restoring the bean since it does not have all the required information");
      oBean.restore();
    }
    Iterator iter = oBean.getOILHeaderIterator();
    OILHeaderBean ohBean = (OILHeaderBean)iter.next();
    

    // Address repair runs on oBean before the copy below, so the copied OF bean carries the filled
    // line and bill-to addresses.
    copyDefaultAddressToLines(oBean, ohBean);
    

    setBillToOrderAddress(ohBean);
    

    // From here on mappings change oofDataBean; oBean gets only the reply keys and the integration
    // status.
    oBean.copyBean(oofDataBean);
    

    // Runs outside the try block, so lookup failures in the mappings, such as a missing card
    // transaction, propagate to the caller as ICCException.
    doOFSpecificMappings(oofDataBean, msgType);
    








    doLookupWorkarounds(oofDataBean);
    

    // Numbering runs after mappings so every line present in the copied bean gets a number.
    setPrimeLineNo(oofDataBean);
    
    // True sends to a JMS queue and does not use a URL; false posts synchronously to an HTTP URL
    // through a named service.
    boolean asynchronouslyOrderCreation = LegacyPreferences.getBoolean("SterlingFulfillment.AsynchronousOrderCreation");
    log.debug("RULE ASYNCHRONOUS ORDER CREATION :" + asynchronouslyOrderCreation);
    MsgContext msgContext = null;
    if (asynchronouslyOrderCreation)
    {
      // The asynchronous context carries only type, category and queue name; the JMS connection
      // settings are applied to the service further down.
      msgContext = (MsgContext)OMWrapper.getObject(com.selnolia.api.msgService.MsgContext.class);
      
      msgContext.setMessageType(msgType);
      
      msgContext.setMessageCategory(LegacyPreferences.getString("SterlingFulfillment.AsyncFulfillmentMessageVersion"));
      


      msgContext.setQueueName(LegacyPreferences.getString("SterlingFulfillment.JMS.OrderOFIntegrationQueue"));

    }
    else
    {
      String orderService = LegacyPreferences.getString("SterlingFulfillment.SynchronousOrderService");
      // The helper builds a context for the configured service name and message type; URL and
      // category are then set from preferences.
      msgContext = OFMsgServiceHelper.getInstance().getMsgContext(orderService, msgType, true);
      msgContext.setMsgURL(LegacyPreferences.getString("SterlingFulfillment.HTTP.URL"));
      msgContext.setMessageCategory(LegacyPreferences.getString("SterlingFulfillment.FulfillmentMessageVersion"));
    }
    log.debug("Message Type =" + msgContext.getMessageType());
    log.debug("\tMessage Category =" + msgContext.getMessageCategory());
    OrderOFDataBean reply = null;
    try {
      MsgService msgService = MsgServiceFactory.getMsgService(msgContext);
      if (asynchronouslyOrderCreation)
      {
        // JMS settings are applied only when the factory actually returned a JMSMsgService for
        // this context.
        if ((msgService instanceof JMSMsgService))
        {
          JMSMsgService jmsMsgService = (JMSMsgService)msgService;
          jmsMsgService.configureJMS(LegacyPreferences.getString("SterlingFulfillment.JMS.InitialContextFactory"), LegacyPreferences.getString("SterlingFulfillment.JMS.QueueConnectionFactory"), LegacyPreferences.getString("SterlingFulfillment.JMS.ProviderURL"));
          log.debug("\tInitial Context Factory =" + LegacyPreferences.getString("SterlingFulfillment.JMS.InitialContextFactory"));
          log.debug("\tQueue Connection Factory =" + LegacyPreferences.getString("SterlingFulfillment.JMS.QueueConnectionFactory"));
          log.debug("\tProvider URL =" + LegacyPreferences.getString("SterlingFulfillment.JMS.ProviderURL"));
        }
        log.debug("\tQueue Name =" + apiName);
      }
      else
      {
        // A form-post service sends the payload under the InteropApiData parameter name.
        if ((msgService instanceof FormPostMsgService)) {
          ((FormPostMsgService)msgService).setParamNameForData("InteropApiData");
        }
        log.debug("\tAPI Name =" + msgContext.getQueueName());
      }
      OrdersUtils.logInfo("Posting Order using message " + msgType + " to " + msgContext.getMsgURL());
      if (OrdersUtils.logLevel() == Level.ALL) {
        OrdersUtils.logVerbose(oofDataBean.toString());
      }

      IData replyBean = msgService.service(oofDataBean, msgContext);
      reply = (OrderOFDataBean)replyBean;
      // When no reply comes back, the OF header key and status string on oBean stay unchanged.
      if (reply != null)
      {
        oBean.setOFOrderHeaderKey(reply.getOFOrderHeaderKey());
        


        oBean.setOFOrderStatusString(reply.getOFOrderStatusString());
      }
    }
    catch (Throwable t)
    {
      oBean.setIntegrationStatus("N");
      


      t.printStackTrace();
      
      return;
    }
    
    oBean.setIntegrationStatus("Y");
  }
  
  /**
   * Only an address with both address1 and city null or empty is filled; an address with either
   * field set is left as is.
   */
  private void setBillToOrderAddress(OILHeaderBean oilh)
    throws ICCException
  {
    OrderAddressBean billAddress = oilh.getBillOrderAddressBean();
    String address1 = billAddress.getAddress1();
    String city = billAddress.getCity();
    // An empty bill-to address is filled from the credit card billing address, or else from the ship-to address
    if (((address1 == null) || (address1.equals(""))) && ((city == null) || (city.equals(""))))
    {
      Iterator oilPaymentIter = oilh.getOILPaymentIterator();
      OILPaymentBean oilPaymentBean = null;
      OrderAddressBean creditCardOrderAddrBean = null;
      Long userKey = oilh.getCreatedBy();
      while (oilPaymentIter.hasNext())
      {
        oilPaymentBean = (OILPaymentBean)oilPaymentIter.next();
        // The first credit-card payment wins, because of the break below; a payment with a null
        // type throws NullPointerException here.
        if (oilPaymentBean.getPaymentType().intValue() == 10)
        {
          creditCardOrderAddrBean = oilPaymentBean.getCreditCardBillOrderAddressBean();
          copyOneOrderAddressInfo(billAddress, creditCardOrderAddrBean, 1, userKey);
          break;
        }
      }
      // Covers no card payment at all and a card payment whose billing address is null. In the
      // second case the bill-to address was first blanked, then gets the ship-to values.
      if (creditCardOrderAddrBean == null)
      {
        creditCardOrderAddrBean = oilh.getShipOrderAddressBean();
        copyOneOrderAddressInfo(billAddress, creditCardOrderAddrBean, 1, userKey);
      }
    }
  }
  
  private void setPrimeLineNo(OrderOFDataBean oofDataBean)
    throws DataServicesException
  {
    long lineNo = 0L;
    
    Iterator iter = oofDataBean.getOrderLineItemIterator();
    while (iter.hasNext())
    {
      OrderLineItemBean lineItem = (OrderLineItemBean)iter.next();
      lineNo += 1L;
      lineItem.setOFPrimeLineNo(new Long(lineNo));
    }
  }
  




  private void doOFSpecificMappings(OrderOFDataBean oofDataBean, String msgType)
    throws ICCException
  {
    Iterator iter = oofDataBean.getOILHeaderIterator();
    OILHeaderBean ohBean = (OILHeaderBean)iter.next();
    // Partner IDs use the first header's supplier.
    setPartnerIds(oofDataBean, ohBean);
    

    setTaxFlag(oofDataBean, ohBean);
    


    setPaymentDetailsAuthorizationID(oofDataBean);
    


    // Order-level discount lines go only into create-request messages; other message types carry
    // none.
    if (msgType.equalsIgnoreCase(com.selnolia.api.apps.appUtils.OFUtil.OF_ORDER_CREATE_REQ_MSG_TYPE))
    {
      setDiscountVector(oofDataBean);
    }
    
    // Shipping discount lines are likewise built only for create requests, after the order-level
    // lines.
    if (msgType.equalsIgnoreCase(OFUtil.OF_ORDER_CREATE_REQ_MSG_TYPE))
    {
    	setShippingDiscountVector(oofDataBean);
    }
    
    setNewOrderAttr(oofDataBean, msgType);
    



    // The preference value is sent as a flag telling the receiver whether header discounts were
    // spread across lines.
    boolean distributedHeaderAdjustment = LegacyPreferences.getBoolean("C3_Orders.DistributedHeaderAdjustment");
    
    oofDataBean.setDiscountsDistributedFlag(new Boolean(distributedHeaderAdjustment));
    
    // Orders sourced from a quote have every line marked price-locked so the quoted prices are
    // kept.
    boolean isSourceQuote = oBizObj.isSourceQuote();
    if (isSourceQuote) {
      ListIterator shortListIterator = oofDataBean.getLineItemIterator();
      setQuotePriceLocked(shortListIterator, new Boolean(isSourceQuote));
    }
  }
  
  /**
   * Consumes the iterator, setting the flag on each item from its current position to the end.
   */
  private void setQuotePriceLocked(ListIterator shortListIterator, Boolean isSourceQuote)
		throws ICCException {
	  while(shortListIterator.hasNext()){
		  OrderLineItemBean lineItem = (OrderLineItemBean)shortListIterator.next();
		  lineItem.setIsPriceLocked(isSourceQuote);
	  }
	  
  }
  
  /**
   * Inverts the header's flag: taxable "N" in any case gives tax exempt "Y"; null or any other
   * value gives "N".
   */
  private void setTaxFlag(OrderOFDataBean oofDataBean, OILHeaderBean ohBean)
    throws ICCException
  {
    String taxable = ohBean.getTaxable();
    if ((taxable != null) && (taxable.equalsIgnoreCase("N")))
    {
      oofDataBean.setTaxExemptFlag("Y");
    }
    else
    {
      oofDataBean.setTaxExemptFlag("N");
    }
  }
  



  // Authorization expires seven days from now
  protected Timestamp calculateAuthorizationExpirationDate()
  {
    // 604800000 ms is 7 × 24 × 3600 × 1000, measured from the current system time.
    return new Timestamp(System.currentTimeMillis() + 604800000L);
  }
  


  private void setNewOrderAttr(OrderOFDataBean oofDataBean, String msgType)
    throws ICCException
  {
    // Other message types leave IsNewOrder with whatever value was copied from the order.
    if (msgType.equalsIgnoreCase(OFUtil.OF_ORDER_CREATE_REQ_MSG_TYPE)) {
      oofDataBean.setIsNewOrder("Y");
    }
  }
  





























  /**
   * The header ship-to address goes to every major line unless that line has special instructions.
   * Minor lines copy their major line's address, so they follow a special-instruction parent.
   * Creator and updater are set to the current user.
   */
  private void copyDefaultAddressToLines(OrderBean oBean, OILHeaderBean oilh)
    throws ICCException
  {
    OrderAddressBean shipAddress = oilh.getShipOrderAddressBean();
    IInquiryListLineItemIterator majorLines = oBizObj.getMajorLineItems();
    Long userKey = CommerceUtils.getCurrentUserKey();
    
    while (majorLines.hasNext())
    {
      OrderLineItem majorLine = (OrderLineItem)majorLines.next();
      OrderLineItemBean majorLineBean = (OrderLineItemBean)majorLine.getAccOrderLineItem();
      OrderAddressBean majorLineShipBean = majorLineBean.getOrderLineItemShipOrderAddressBean();
      Boolean specialFlag = majorLineBean.getSpecialInstructionsFlag();
      // A null flag counts as no special instructions.
      if ((specialFlag == null) || (!specialFlag.booleanValue()))
      {
        if (majorLineShipBean == null) {
          majorLineShipBean = OrdersBeanFactory.getNewOrderLineItemShipOrderAddressBean();
        }
        // The bean is added to the line whether it was just created or already existed.
        majorLineBean.add(majorLineShipBean);
        copyOneOrderAddressInfo(majorLineShipBean, shipAddress, 2, userKey);
      }
      
      Vector minorLines = majorLine.getMinorLines();
      if (minorLines != null)
      {
        int numMinorLineItems = minorLines.size();
        for (int i = 0; i < numMinorLineItems; i++)
        {
          OrderLineItem minorLine = (OrderLineItem)minorLines.elementAt(i);
          OrderLineItemBean minorLineBean = (OrderLineItemBean)minorLine.getAccOrderLineItem();
          OrderAddressBean minorLineShipBean = minorLineBean.getOrderLineItemShipOrderAddressBean();
          if (minorLineShipBean == null) {
            minorLineShipBean = OrdersBeanFactory.getNewOrderLineItemShipOrderAddressBean();
          }
          minorLineBean.add(minorLineShipBean);
          // If the major line kept special instructions and has no ship bean, majorLineShipBean is
          // null and the minor line's address is blanked.
          copyOneOrderAddressInfo(minorLineShipBean, majorLineShipBean, 2, userKey);
        }
      }
    }
  }
  
  /**
   * Always stamps creator, updater and address type (1 for bill-to, 2 for line ship-to as called
   * here). A null source blanks the name and address fields but leaves title, state and country
   * codes untouched.
   */
  private void copyOneOrderAddressInfo(OrderAddressBean addressTo, OrderAddressBean addressFrom, int type, Long userKey)
    throws ICCException
  {
    addressTo.setUpdatedBy(userKey);
    addressTo.setCreatedBy(userKey);
    
    addressTo.setAddressType(new Long(type));
    if (addressFrom != null)
    {
      addressTo.setUserTitleCode(addressFrom.getUserTitleCode());
      addressTo.setFirstName(addressFrom.getFirstName());
      addressTo.setLastName(addressFrom.getLastName());
      addressTo.setAddress1(addressFrom.getAddress1());
      addressTo.setAddress2(addressFrom.getAddress2());
      addressTo.setAddress3(addressFrom.getAddress3());
      addressTo.setCompanyName(addressFrom.getCompanyName());
      addressTo.setMailStop(addressFrom.getMailStop());
      addressTo.setCity(addressFrom.getCity());
      addressTo.setPostalCode(addressFrom.getPostalCode());
      addressTo.setCounty(addressFrom.getCounty());
      addressTo.setStateCode(addressFrom.getStateCode());
      addressTo.setCountryCode(addressFrom.getCountryCode());
      addressTo.setRefNum(addressFrom.getRefNum());






    }
    else
    {






      addressTo.setFirstName("");
      addressTo.setLastName("");
      addressTo.setAddress1("");
      addressTo.setAddress2("");
      addressTo.setAddress3("");
      addressTo.setCompanyName("");
      addressTo.setMailStop("");
      addressTo.setCity("");
      addressTo.setPostalCode("");
      addressTo.setCounty("");
      

      addressTo.setRefNum("");
    }
  }
  




  /**
   * Turns saved order discounts into coupon lines (coupons) or header charge lines (non-coupon
   * type 0); non-coupon records of other types produce nothing.
   */
  private void setDiscountVector(OrderOFDataBean oofDataBean)
    throws ICCException
  {
    try
    {
      Vector cartDiscounts = oBizObj.getSavedDiscounts();
      int discountCount = 0;
      // A null discount list gives zero iterations and no lines.
      if (cartDiscounts != null) {
        discountCount = cartDiscounts.size();
      }
      // Repeated rule names get the discount index as a prefix
      Hashtable table = new Hashtable();
      for (int disc = 0; disc < discountCount; disc++)
      {

        PricingActionRecord discount = (PricingActionRecord)cartDiscounts.get(disc);
        String discName = discount.getRuleName();
        if (discName == null) {
          discName = "";
        }
        // Two rules named "Summer" at indexes 0 and 2 give "Summer" and "2. Summer"; the table
        // keeps only the first name, so each later repeat gets its own index.
        if (table.get(discName) != null) {
          discName = disc + ". " + discName;
        } else {
          table.put(discName, discName);
        }
        String discDesc = discount.getRuleDescription();
        if (discDesc == null) {
          discDesc = "";
        }
        // Sign is flipped so a recorded discount of 5.0 is sent as -5.0; a negative recorded value
        // becomes a positive uplift.
        double discAmount = discount.getAbsoluteDiscount() * -1.0D;
        
        boolean isCoupon = discount.getIsCoupon();
        log.debug("Rule Name = " + discName);
        log.debug("\tRule Type = " + discount.getRuleType());
        log.debug("\tDiscount Type = " + discount.getDiscountType());
        log.debug("\tIs Coupon = " + discount.getIsCoupon());
        log.debug("\tIs Absolute = " + discount.getIsAbsolute());
        log.debug("\tAbsolute Discount = " + discount.getAbsoluteDiscount());
        log.debug("\tPercent Discount = " + discount.getPercentDiscount());
        log.debug("\tQuantity Applied To = " + discount.getQuantityAppliedTo());
        if (isCoupon)
        {



          OrderCouponDataBean couponBean = new OrderCouponDataBean();
          // For type 1 coupons the per-unit amount is multiplied by the quantity: -2.0 on 3 units
          // becomes -6.0.
          if (discount.getDiscountType() == 1) {
            discAmount *= discount.getQuantityAppliedTo();
          }
          // Zero falls into the discount branch; only a strictly positive amount is an uplift.
          if (discAmount > 0.0D)
          {
            couponBean.setOLPCategory(OFUtil.CATEGORY_UPLIFT);
            // new BigDecimal(double) carries the double's exact binary value, not a rounded
            // decimal.
            couponBean.setOLPAmount(new BigDecimal(discAmount));
          }
          else
          {
            couponBean.setOLPCategory(OFUtil.CATEGORY_DISCOUNT);
            couponBean.setOLPAmount(new BigDecimal(discAmount));
          }
          // Name and reference are cut to the header charge size limits in OFUtil.
          couponBean.setOLPName(OFUtil.truncateString(discName, OFUtil.MAX_HEADER_CHARGE_NAME_SIZE));
          


          couponBean.setOLPReference(OFUtil.truncateString(discDesc, OFUtil.MAX_HEADER_CHARGE_REFERENCE_SIZE));
          


          oofDataBean.addOrderCouponData(couponBean);

        }
        else if (discount.getDiscountType() == 0)
        {


          OrderOLPDataBean olpBean = new OrderOLPDataBean();
          if (discAmount > 0.0D)
          {
            olpBean.setOLPCategory(OFUtil.CATEGORY_UPLIFT);
            olpBean.setOLPAmount(new BigDecimal(discAmount));
          }
          else
          {
            olpBean.setOLPCategory(OFUtil.CATEGORY_DISCOUNT);
            olpBean.setOLPAmount(new BigDecimal(discAmount));
          }
          olpBean.setOLPName(OFUtil.truncateString(discName, OFUtil.MAX_HEADER_CHARGE_NAME_SIZE));
          

          olpBean.setOLPReference(OFUtil.truncateString(discDesc, OFUtil.MAX_HEADER_CHARGE_REFERENCE_SIZE));
          


          oofDataBean.addOrderOLPData(olpBean);

        }
        

      }
      



    }
    catch (DataServicesException e)
    {
      // Data-service failures are rethrown as ICCException and, being outside the send's try
      // block, reach the caller.
      throw new ICCException(e);
    }
  }
  











  /**
   * For every credit-card payment on every header that has an authorization transaction key, looks
   * up the stored card transaction, copies its request ID into the payment, and sets the
   * authorization expiry.
   */
  private void setPaymentDetailsAuthorizationID(OrderOFDataBean oofDataBean)
    throws ICCException
  {
    String requestID = "";
    




    Iterator headerIter = oofDataBean.getOILHeaderIterator();
    OILHeaderBean oil = null;
    while (headerIter.hasNext())
    {
      oil = (OILHeaderBean)headerIter.next();
      OILPaymentBean oilPaymentBean = null;
      Iterator oilPaymentIter = oil.getOILPaymentIterator();
      while (oilPaymentIter.hasNext())
      {
        oilPaymentBean = (OILPaymentBean)oilPaymentIter.next();
        

        if (oilPaymentBean.getPaymentType().intValue() == 10)
        {


          Long transactionKey = oilPaymentBean.getCcAuthorizationTransactionKey();
          
          try
          {
            if (transactionKey != null)
            {
              CreditCardTransactionHistoryBean cct = new CreditCardTransactionHistoryBean();
              
              DataContext dataContext = new DataContext();
              // The data context's access check is turned off for this single lookup by
              // transaction key.
              dataContext.disableAccessCheck();
              IDsQuery query = QueryHelper.newWhereClause("TransactionKey", DsQueryOperators.EQUALS, transactionKey);
              cct.restore(dataContext, query);
              requestID = cct.getRequestID();
              oilPaymentBean.setOFPaymentDetailsAuthorizationID(requestID);
              
              // Expiry is set to seven days from now, not derived from the stored transaction.
              oilPaymentBean.setOFAuthorizationExpirationDate(calculateAuthorizationExpirationDate());
            }
            
          }
          catch (Exception e)
          {
            log.debug("Unable to find the CC Request ID for TransactionKey = " + transactionKey);
            throw new ICCException(e);
          }
        }
      }
    }
  }
  






  /**
   * Converts three keys to partner IDs: storefront key to storefront ID, contact partner key to
   * owner ID, first header supplier key to supplier ID.
   */
  private void setPartnerIds(OrderOFDataBean oofDataBean, OILHeaderBean ohBean)
    throws ICCException
  {
    String partnerID = null;
    


    Long storefrontKey = oofDataBean.getStorefrontKey();
    String storefrontPartnerID = OFUtil.getPartnerID(storefrontKey);
    oofDataBean.setStorefrontPartnerID(storefrontPartnerID);
    
    Long contactPartnerKey = oofDataBean.getContactPartnerKey();
    partnerID = OFUtil.getPartnerID(contactPartnerKey);
    oofDataBean.setOwnerPartnerID(partnerID);
    
    Long supplierKey = ohBean.getSupplierKey();
    partnerID = OFUtil.getPartnerID(supplierKey);
    oofDataBean.setSupplierPartnerID(partnerID);
  }
  
  /**
   * Builds shipping adjustment lines from the order's ship discount vector, deduplicating names
   * and flipping signs as in setDiscountVector, and tagging each line with the shipping-discount
   * reason code.
   */
  private void setShippingDiscountVector(OrderOFDataBean oofDataBean)
		    throws ICCException
		  {
		    try
		    {
		      Vector cartDiscounts = oBizObj.getShipDiscountVector();
		      int discountCount = 0;
		      if (cartDiscounts != null) {
		        discountCount = cartDiscounts.size();
		      }
		      // Repeated rule names get the discount index as a prefix
		      Hashtable table = new Hashtable();
		      for (int disc = 0; disc < discountCount; disc++)
		      {

		        PricingActionRecord discount = (PricingActionRecord)cartDiscounts.get(disc);
		        String discName = discount.getRuleName();
		        if (discName == null) {
		          discName = "";
		        }
		        if (table.get(discName) != null) {
		          discName = disc + ". " + discName;
		        } else {
		          table.put(discName, discName);
		        }
		        String discDesc = discount.getRuleDescription();
		        if (discDesc == null) {
		          discDesc = "";
		        }
		        double discAmount = discount.getAbsoluteDiscount() * -1.0D;
		        // For a flat-fee rule the absolute discount is replaced by minus the sum of the
		        // unadjusted shipping charge and the flat fee, which the record holds negated: 12.00
		        // and a fee of 5.00 (recorded as -5.00) give -7.00.
		        if(discount.getIsFlatFee())
		        	discAmount = (oofDataBean.getNonAdjustedShippingCharge().add(new BigDecimal(discount.getFlatFee())).doubleValue())*-1;
		        // Coupons are handled as in setDiscountVector, including the quantity multiply for
		        // type 1.
		        boolean isCoupon = discount.getIsCoupon();
		        log.debug("Rule Name = " + discName);
		        log.debug("\tRule Type = " + discount.getRuleType());
		        log.debug("\tDiscount Type = " + discount.getDiscountType());
		        log.debug("\tIs Coupon = " + discount.getIsCoupon());
		        log.debug("\tIs Absolute = " + discount.getIsAbsolute());
		        log.debug("\tAbsolute Discount = " + discount.getAbsoluteDiscount());
		        log.debug("\tPercent Discount = " + discount.getPercentDiscount());
		        log.debug("\tQuantity Applied To = " + discount.getQuantityAppliedTo());
		        if (isCoupon)
		        {



		          OrderCouponDataBean couponBean = new OrderCouponDataBean();
		          if (discount.getDiscountType() == 1) {
		            discAmount *= discount.getQuantityAppliedTo();
		          }
			          // Zero or negative amounts are discounts; only strictly positive amounts
			          // become uplifts.
			          if (!(discAmount > 0.0D))
			          {
				          couponBean.setOLPCategory(OFUtil.CATEGORY_DISCOUNT);
				          couponBean.setOLPAmount(new BigDecimal(discAmount));
			          }
			          else
			          {
				          couponBean.setOLPCategory(OFUtil.CATEGORY_UPLIFT);
				          couponBean.setOLPAmount(new BigDecimal(discAmount));
			          }
		          couponBean.setOLPName(OFUtil.truncateString(discName, OFUtil.MAX_HEADER_CHARGE_NAME_SIZE));
		          couponBean.setOLPReference(OFUtil.truncateString(discDesc, OFUtil.MAX_HEADER_CHARGE_REFERENCE_SIZE));
		          couponBean.setOLPReasonCode(OFUtil.CATEGORY_SHIP_DISCOUNT);
		          oofDataBean.addOrderCouponData(couponBean);

		        }
		        else if (discount.getDiscountType() == 0)
		        {


		          OrderOLPDataBean olpBean = new OrderOLPDataBean();
			          // A zero or negative amount is sent as a discount line carrying that amount.
			          if (!(discAmount > 0.0D))
			          {
				          olpBean.setOLPCategory(OFUtil.CATEGORY_DISCOUNT);
				          olpBean.setOLPAmount(new BigDecimal(discAmount));
			          }
		          olpBean.setOLPName(OFUtil.truncateString(discName, OFUtil.MAX_HEADER_CHARGE_NAME_SIZE));
		          olpBean.setOLPReference(OFUtil.truncateString(discDesc, OFUtil.MAX_HEADER_CHARGE_REFERENCE_SIZE));
		          olpBean.setOLPReasonCode(OFUtil.CATEGORY_SHIP_DISCOUNT);
		          oofDataBean.addOrderOLPData(olpBean);

		        } else if (discount.getDiscountType() == 1)
		        {

		          // A per-unit recorded value of -1.5 on 4 units gives 1.5 × 4 = 6.0, which is
		          // sent as an uplift; a positive recorded value gives a negative total and adds
		          // no line.
		          discAmount *= discount.getQuantityAppliedTo();

		          // Only uplifts are sent for per-unit shipping adjustments
		          OrderOLPDataBean olpBean = new OrderOLPDataBean();
		          if (discAmount > 0.0D)
		          {
		            olpBean.setOLPCategory(OFUtil.CATEGORY_UPLIFT);
			          
				          olpBean.setOLPAmount(new BigDecimal(discAmount));
				          olpBean.setOLPName(OFUtil.truncateString(discName, OFUtil.MAX_HEADER_CHARGE_NAME_SIZE));

				          olpBean.setOLPReference(OFUtil.truncateString(discDesc, OFUtil.MAX_HEADER_CHARGE_REFERENCE_SIZE));
				          olpBean.setOLPReasonCode(OFUtil.CATEGORY_SHIP_DISCOUNT);
				          oofDataBean.addOrderOLPData(olpBean);
				          
		          }
		        }
		        

		      }
		      



		    }
		    catch (DataServicesException e)
		    {
		      throw new ICCException(e);
		    }
		  }
}
