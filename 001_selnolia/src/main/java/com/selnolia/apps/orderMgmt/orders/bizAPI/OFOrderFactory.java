/*
 * Loads one order from the OF system through a configured message service, fills in the fields the
 * Selling System expects, and wraps the result as an OFOrder. getOrderFromOF builds a search bean
 * and sends it. It passes the returned OrderBean to setRequiredData, which supplies owner,
 * partner, lookup codes, supplier and per-line config flags, and only then checks read permission.
 * The discount methods turn the bean's OLP and coupon adjustment lists into PricingActionRecord
 * vectors, split into non-shipping and shipping sets. The non-shipping pass also builds
 * cartTotDiscount, an instance field that getOrderDiscounts resets, so each factory keeps the
 * total of its latest call.
 */
package com.selnolia.apps.orderMgmt.orders.bizAPI;

import com.selnolia.api.apps.appUtils.OFUtil;
import com.selnolia.api.apps.appUtils.util.AppsLookupHelper;
import com.selnolia.api.apps.commerce.CommerceException;
import com.selnolia.api.apps.commerce.CommerceUtils;
import com.selnolia.api.apps.commerce.InquiryListAPIException;
import com.selnolia.api.apps.orderMgmt.orders.IOrder;
import com.selnolia.api.apps.pricingMgr.PricingActionRecord;
import com.selnolia.api.apps.profileMgr.ProfileMgrException;
import com.selnolia.api.appservices.productService.IBizProduct;
import com.selnolia.api.dataservices.DataServicesException;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.msgService.FormPostMsgService;
import com.selnolia.api.msgService.MsgContext;
import com.selnolia.api.msgService.MsgService;
import com.selnolia.api.msgService.MsgServiceFactory;
import com.selnolia.api.msgService.OFMsgServiceHelper;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.api.objmgr.ObjMgrException;
import com.selnolia.api.preferences.LegacyPreferences;
import com.selnolia.bean.simple.OILHeaderBean;
import com.selnolia.bean.simple.OrderBean;
import com.selnolia.bean.simple.OrderCouponDataBean;
import com.selnolia.bean.simple.OrderLineItemBean;
import com.selnolia.bean.simple.OrderOFDataBean;
import com.selnolia.bean.simple.OrderOLPDataBean;
import com.selnolia.bean.simple.OrderSearchCriterionBean;
import com.selnolia.dcm.authentication.User;
import com.selnolia.dcm.core.SelnoliaAppEnv;
import com.selnolia.dcm.core.SelnoliaSession;

import java.math.BigDecimal;
import java.util.ListIterator;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/******************************************************************************
This class acts as an OrderFactory for orders loaded from the OF system.
An order loaded from the remote system only carries the data available there,
so the methods in this class fill in the data the Selling System needs
(owner, partner, lookup codes, supplier, config flags and discounts).

This class also talks to the OF System for the required message content.
******************************************************************************/

public class OFOrderFactory extends OrderFactory {

    private static final Logger log=LogManager.getLogger(OFOrderFactory.class);
    /**
     * The API name and request message type are used together to obtain the message context for an
     * order detail request.
     */
    protected static final 
        String                   OF_ORDERDETAIL_API_NAME         = "getSalesOrderDetails";
    protected static final 
        String                   OF_REQ_MSG_TYPE                 = "OrderDetailRequest";
    /**
     * These are texts shown to the user. The first is used when the service returns no order; the
     * second wraps any other failure in getOrderFromOF.
     */
    protected static final 
        String                   OF_ORDER_NOT_FOUND  = "Your order cannot be found. It is possible that your order is still in our processing queue. Please call us for further details.";
    protected static final 
        String                   OF_ORDER_ERROR      = "We are experiencing technical difficulties, and cannot retrieve your order. Please check back soon, or call us for further details.";
    /**
     * Running sum of negated non-shipping OLP amounts. getOrderDiscounts resets it, and only
     * getOLPDiscounts adds to it, only in its non-shipping pass. Coupon amounts never add to it.
     */
    protected double cartTotDiscount=0; 


    public OFOrderFactory () {}

    /**
     * Removes the session attribute named ShoppingCartKey plus a suffix. A key of -1 marks an
     * order loaded from the OF system, because setRequiredData gives such orders that key. In that
     * case the order number stored in the session under OF_ORDER_NUMBER is the suffix; any other
     * key is appended directly. A null cartKey fails when it is unboxed.
     */
    public void removeOrderFromSession(Long cartKey) {

        SelnoliaSession session = SelnoliaAppEnv.getCurrentSession();
        if( cartKey.longValue() == -1L) {
            String on = (String) session.getAttribute("OF_ORDER_NUMBER");
            session.removeAttribute("ShoppingCartKey" + on);
        }
        else {
            session.removeAttribute("ShoppingCartKey" + cartKey);
        }
    }

    /**
     * Looks the order up by order header key, because the identifier is not treated as an order
     * number.
     */
    public IOrder getOrderFromOF(String orderIdentifier) 
        throws InquiryListAPIException
    {
      return getOrderFromOF(orderIdentifier, false);
    }


    /**
     * Fetches one order and returns it as an OFOrder with both discount vectors attached. When
     * orderNumberPresent is true, the identifier is an order number and the enterprise code of the
     * current hosted partner narrows the search; otherwise it is an order header key. An
     * InquiryListAPIException raised inside passes through unchanged. Every other exception,
     * including runtime errors such as a non-numeric line key, is rewrapped with OF_ORDER_ERROR.
     */
    public IOrder getOrderFromOF(String orderIdentifier,boolean orderNumberPresent)
         throws InquiryListAPIException
    {

        try {

        OrderSearchCriterionBean osBean = (OrderSearchCriterionBean) OMWrapper.getObjectByName("com.selnolia.bean.simple.OrderSearchCriterionBean");
        if(orderNumberPresent==true) {
          osBean.setOrderNumber(orderIdentifier);
          Long enterpriseKey = CommerceUtils.getCurrentHostedPartnerKey();
          String partId = OFUtil.getPartnerID(enterpriseKey);
          osBean.setEnterpriseCode(partId);
        } else {
          osBean.setOrderHeaderKey(orderIdentifier);
        }


        OrderBean oBean = null;
        // The context is obtained for the detail API and request type, then its endpoint URL and
        // message version are read from preferences on every call.
        MsgContext msgContext = OFMsgServiceHelper.getInstance().getMsgContext(OF_ORDERDETAIL_API_NAME, OF_REQ_MSG_TYPE);
        msgContext.setMsgURL(LegacyPreferences.getString("SterlingFulfillment.HTTP.URL"));
        msgContext.setMessageCategory(LegacyPreferences.getString("SterlingFulfillment.FulfillmentMessageVersion"));
        MsgService msgService = null;

        msgService = MsgServiceFactory.getMsgService(msgContext);

        // A form-post service sends the request data under a named form parameter, which is set
        // here before service is called.
        if(msgService instanceof FormPostMsgService)
          ((FormPostMsgService)msgService).setParamNameForData("InteropApiData");

        oBean = (OrderBean) msgService.service(osBean, msgContext);

        // A null response is reported with the not-found text, not the generic error text.
        if (oBean == null)
             throw new InquiryListAPIException(OF_ORDER_NOT_FOUND);

        // This must run before the permission check. For an order with no owner it sets ownedBy to
        // the contact user's key, so a non-enterprise user's ownership is compared against that
        // filled-in value.
        setRequiredData(oBean);
        if (CommerceUtils.isCurrentUserEnterprise() == false){
            Long userKey = CommerceUtils.getCurrentUser().getUserKey();
            if (oBean.getOwnedBy() == null || oBean.getOwnedBy().longValue() != userKey.longValue()){
                throw (new InquiryListAPIException("Order cannot be loaded because of no read permission"));
            }
        }


        // Both discount passes read the adjustment lists of the same bean. The non-shipping pass
        // also writes the cart total discount and the discount-applied flag onto the bean before
        // it is wrapped below.
        Vector discounts =
           getOrderDiscounts((OrderOFDataBean) oBean);

        Vector shipDiscounts =
           getShipOrderDiscounts((OrderOFDataBean) oBean);

        OFOrder obj = (OFOrder) OMWrapper.getObject(OFOrder.class, oBean);
        obj.setDiscountVector(discounts);
        obj.setShipDiscountVector(shipDiscounts);
        SelnoliaSession session = SelnoliaAppEnv.getCurrentSession();
        // Keep the OF order header key on the session for later use
        session.setAttribute(OFUtil.OF_ORDER_HEADER_KEY,oBean.getOFOrderHeaderKey());
        return obj;

        } catch (InquiryListAPIException ilae) {
            throw ilae;
        } catch (ICCException icce) {
            throw new InquiryListAPIException(OF_ORDER_ERROR,icce);
        } catch (Exception ex) {
            throw new InquiryListAPIException(OF_ORDER_ERROR,ex);
        }

    }

    /**
     * Fills, in place on the bean, the fields the Selling System needs but the OF reply may lack.
     * Data services, commerce and ICC failures inside the main block are printed and replaced by a
     * generic load error. An existing owner that differs from the contact user's key stops the
     * load.
     */
    private void setRequiredData(OrderBean oBean) 
        throws ObjMgrException, InquiryListAPIException, ProfileMgrException, DataServicesException{
       Long partnerKey=oBean.getPartnerKey();

       try{
            // If the order has no contact name, use the default target user
            String userId=oBean.getContactName();
            if (userId==null || userId.trim().isEmpty()){
                userId=CommerceUtils.getDefaultTargetUser();
            }
              
            // If the order is coming from remote system 
            if (oBean.getShoppingCartKey() == null){
                // -1 marks a remote order that has no local cart, and removeOrderFromSession
                // relies on this value. Line keys are then parsed from the OF order line key, so a
                // non-numeric key throws NumberFormatException, which is not caught here.
                oBean.setShoppingCartKey(new Long(-1));
    
                // Set the line key of line items from the OF order line key
                ListIterator iter = oBean.getLineItemIterator();
                while(iter.hasNext()) {
                    OrderLineItemBean lineItem = (OrderLineItemBean) iter.next();
                    if(lineItem.getLineKey() == null) {
                        String lineNumber = lineItem.getOFOrderLineKey();
                        lineItem.setLineKey(new Long(lineNumber));
                    }
                }
            }
            
            User u;
            // The user is resolved once and supplies the owner, the partner key and the fallback
            // contact names below.
            u=OFUtil.getUser(userId);
            
            // If user exists, then assign the correct user
            if (oBean.getOwnedBy() == null){
                // An owner that is already set must match the contact user. For example, ownedBy
                // 42 with a contact user whose key is 7 ends the load with an exception.
                oBean.setOwnedBy(u.getUserKey());
            } else if (oBean.getOwnedBy().longValue() != u.getUserKey().longValue()){
               throw new InquiryListAPIException("Order cannot be loaded because user key "+oBean.getOwnedBy()+" doesnot exist");
            } 
            // From here on, partnerKey holds the user's partner key, not the bean's, and that key
            // is used to look up the partner name after the try block.
            partnerKey=u.getPartnerKey();

            // The temporary contact partner key is filled only when the partner key is also
            // missing.
            if (oBean.getPartnerKey() == null){
                oBean.setPartnerKey(partnerKey);                
                oBean.setTempContactPartnerKey(partnerKey);
            }
            
            // A missing customer type code defaults to 0, so the lookup below always receives a
            // number.
            if (oBean.getCustomerTypeCode()==null){
                oBean.setCustomerTypeCode(new Long(0L));
            }    
           

            String custType;
            custType=AppsLookupHelper.getCustomerTypeForCode(oBean.getCustomerTypeCode().intValue());
            oBean.setCustomerType(custType);
            int currCode;
            
            // Maps the currency code string to its numeric lookup code.
            currCode = AppsLookupHelper.getCodeForCurrency(oBean.getCurrencyCode());
            oBean.setCurrencyLookupCode(new Long(currCode));
            // An order with no storefront is assigned to the current hosted partner.
            if (oBean.getStorefrontKey() == null){
                oBean.setStorefrontKey(CommerceUtils.getCurrentHostedPartnerKey());
            }
            

            // Set the non mandatory fields
            
            //Add first and last name fields 
            if (oBean.getContactLastName()==null && oBean.getContactFirstName()==null){
                oBean.setTempContactLastName(u.getUserBean().getLastName());
                oBean.setTempContactFirstName(u.getUserBean().getFirstName());
            } 
            // Missing tax and shipping charges become zero instead of staying null.
            if (oBean.getTax() == null){
                oBean.setTax(new BigDecimal(0));
            }
            
            if (oBean.getShippingCharges() == null){
                oBean.setShippingCharges(new BigDecimal(0));
            }
        } catch(DataServicesException e1){
            e1.printStackTrace();
            throw (new InquiryListAPIException("Order cannot be loaded into Selling System"));            
        } catch(CommerceException e2){
            e2.printStackTrace();
            throw (new InquiryListAPIException("Order cannot be loaded into Selling System"));            
        } catch(ICCException e3){
            e3.printStackTrace();
            throw (new InquiryListAPIException("Order cannot be loaded into Selling System"));                        
        }
        
        // These lookups run outside the try, so their exceptions are not converted to the generic
        // load error by the catches above.
        String partnerName=OFUtil.getPartnerName(partnerKey);
        oBean.setTempPartnerName(partnerName);
        ListIterator itr = oBean.getOILHeaderIterator();

        // The order coming from the Orders System may not contain a
        // supplier key. If it is null then set it to the current
        // hosted partner key.
        
        if (itr.hasNext()){
            // Only the first OIL header is examined. When it has no supplier, the hosted partner
            // key is written to that header and to every line item.
            OILHeaderBean hBean = (OILHeaderBean) itr.next();
            Long suppKey = hBean.getSupplierKey();
            if (suppKey == null){
                suppKey = CommerceUtils.getCurrentHostedPartnerKey();
                hBean.setSupplierKey(suppKey);
                setSupplierkeyOnOrderLine(oBean.getLineItemIterator(), suppKey);
            }
            partnerName = OFUtil.getPartnerName(suppKey);
            hBean.setTempSupplierName(partnerName);
        }


        // Top-level lines with a null or empty flag get a flag derived from their product. Child
        // lines, which have a parent line key, lose a Y flag, and the resulting null means no.
        ListIterator iter = oBean.getLineItemIterator();
        while(iter.hasNext()) 
        {
            OrderLineItemBean lineItem = (OrderLineItemBean)iter.next();
            if (lineItem.getParentLineKey() == null){
                  if (lineItem.getConfigFlag()==null || lineItem.getConfigFlag().equals("")){
                      setConfigFlag(lineItem);
                  }
            } else {
                //If the lineItem has a parent then the configFlag for the same should be considered 
                //null i.e. "NO"
                if (lineItem.getConfigFlag() != null && lineItem.getConfigFlag().equals("Y")){
                    lineItem.setConfigFlag(null);
                }                
            }
        }
                
    }
    
    /**
     * Overwrites the supplier key on every item the iterator still yields, which uses up the
     * iterator.
     */
    private void setSupplierkeyOnOrderLine(ListIterator<OrderLineItemBean> iter,Long suppKey) 
      throws DataServicesException {
        while (iter.hasNext()){
            OrderLineItemBean lineItem = iter.next();                        
            lineItem.setSupplierKey(suppKey);
        }        
    }
    
    /**
     * Sets the ConfigFlag on the LineItem.
     * Through this flag we determine whether a LineItem is 
     * configurable or not
     * 
     * Values are 
     * "Y" : configurable
     * "P" : preconfigured product without a configuration key
     * "A" : Assembly
     * null: non configurable
     * @param lineItem : LineItem in context
     */        
    private void setConfigFlag(OrderLineItemBean lineItem){

        try{
            // When no product is found for the SKU, or a lookup fails, the flag is left as it was;
            // errors are only printed.
            IBizProduct skuBean = CommerceUtils.getBizProduct(lineItem.getSKU());
            if (skuBean != null){
        
              // A null configurable value counts as false. Configurable with the preconfig flag
              // TRUE gives P when there is no configuration key and Y when there is one.
              // Configurable without that flag gives Y, and a non-configurable assembly gives A.
              boolean bConfigurable = skuBean.getIsConfigurable()!=null?skuBean.getIsConfigurable().booleanValue():false;
              if (bConfigurable){
                  if (skuBean.getPreConfigFlag()!=null && skuBean.getPreConfigFlag().equals(IBizProduct.TRUE)){
                      if (lineItem.getConfigurationKey()==null){
                          lineItem.setConfigFlag("P");
                      } else {
                          lineItem.setConfigFlag("Y");
                      }
                  } else {

                      lineItem.setConfigFlag("Y");
                  }

              } else if (skuBean.getIsAssembly()){
                  //Assembly
                  lineItem.setConfigFlag("A");
              }
            }  
        }catch(ObjMgrException e){
            e.printStackTrace();
        }catch(DataServicesException e){
            e.printStackTrace();
        }catch(ICCException e){
            e.printStackTrace();
        }                            
        
    }    

    /**
     * Builds the non-shipping discount list, with OLP records first and coupon records after. It
     * also records the cart total discount, and whether any discount exists, on the bean.
     * cartTotDiscount is reset first because getOLPDiscounts adds to it. On failure the list is
     * emptied and the bean's total and flag are reset to zero and false; a failure during that
     * reset is only logged.
     */
    public Vector getOrderDiscounts( OrderOFDataBean orderOFDataBean) {


      Vector discountVector=new Vector();
      cartTotDiscount=0.0;
      try{
         Vector pricingLevelDiscounts = getOLPDiscounts(orderOFDataBean,false);
         Vector couponDiscounts = getCouponDiscounts(orderOFDataBean,false);
         discountVector.addAll(pricingLevelDiscounts);
         discountVector.addAll(couponDiscounts);
         // The total is negated back to the sign of the OF amounts. For example, non-shipping
         // adjustments of -3 and -2 give cartTotDiscount 5 and a cart total discount of -5.
         // BigDecimal.valueOf(double) uses the double's shortest decimal form.
         BigDecimal cartDiscount =BigDecimal.valueOf( (cartTotDiscount*-1));
         orderOFDataBean.setCartTotalDiscount(cartDiscount);
         // The flag is cleared first and set only when at least one record, OLP or coupon, was
         // found.
         orderOFDataBean.setDiscountAppliedFlag(Boolean.FALSE);
         if(discountVector.size()>0) {
            orderOFDataBean.setDiscountAppliedFlag(Boolean.TRUE);
         }

        return discountVector;
      } catch(Exception e) {
        log.error("Error getting Order discounts",e);
        discountVector.clear();
        try {
          orderOFDataBean.setCartTotalDiscount(new BigDecimal(0.0));
          orderOFDataBean.setDiscountAppliedFlag(Boolean.FALSE);
        } catch(Exception ex) {
          log.error("Error clearing Order discounts",ex);
        }
      }
       return discountVector;
    }

    /**
     * The following method gets all the shipping discounts.
     * The code is basically the same as getOrderDiscounts() but only
     * discounts with the shipping discount reason code are taken.
     * @param orderOFDataBean
     * @return Vector
     */
    protected Vector getShipOrderDiscounts( OrderOFDataBean orderOFDataBean) {
      // Unlike getOrderDiscounts, this pass leaves cartTotDiscount and the bean untouched. On
      // failure it returns the list as filled so far.
      Vector discountVector=new Vector();
      try {
          Vector pricingLevelDiscounts = getOLPDiscounts(orderOFDataBean,true);
          Vector couponDiscounts = getCouponDiscounts(orderOFDataBean,true);

          discountVector.addAll(pricingLevelDiscounts);
          discountVector.addAll(couponDiscounts);

         return discountVector;
      } catch(Exception e) {
        log.error("Error getting Shipping discounts",e);
      }
       return discountVector;
    }


    /**
     * Turns each OLP adjustment into a cart-level PricingActionRecord: discount type 0, not a
     * coupon, absolute amount. An adjustment is kept only when the fact that it does or does not
     * have the shipping reason code matches isShippingOnly, and a null reason code counts as
     * non-shipping. Any exception ends the loop and is logged, and the records collected so far
     * are returned.
     */
    private Vector getOLPDiscounts(OrderOFDataBean orderOFDataBean,boolean isShippingOnly) {

 
      Vector discounts=new Vector();
      try {
      ListIterator iter = orderOFDataBean.getOrderOLPDataIterator();

         while(iter.hasNext()) {
            OrderOLPDataBean adjBean = (OrderOLPDataBean)iter.next();

            // Get some of the values that are needed in the PricingActionRecord object
            adjBean.getOLPCategory();
            String adjReasonRecord = adjBean.getOLPReasonCode();


            // The reason code is compared with the shipping category ignoring case.
            boolean isShippingReasonCode = (adjReasonRecord==null)?false:adjReasonRecord.equalsIgnoreCase(OFUtil.CATEGORY_SHIP_DISCOUNT);
            if(isShippingOnly && !isShippingReasonCode || !isShippingOnly && isShippingReasonCode) {
               continue;
            }
            // add the discount to the correct vector
            String                      ruleName               = adjBean.getOLPName();
            String                      ruleDescription        = adjBean.getOLPReference();
            // Because of the filter above, this is 20 in the shipping pass and 10 in the other
            // pass.
            long                        ruleCategory           = (isShippingReasonCode)?20:10;  // 10 = discount, 20 = shipping discount
            boolean                     isAbsolute     = true;
            // The OF amount is negated, so an adjustment of -4.50 becomes an absolute discount of
            // 4.50, and in the non-shipping pass that 4.50 is added to cartTotDiscount. A null
            // amount throws and ends the pass.
            double                      absoluteDiscount       = (adjBean.getOLPAmount()).doubleValue();
            absoluteDiscount=absoluteDiscount*-1;
            if(!isShippingOnly) {
              cartTotDiscount=cartTotDiscount+absoluteDiscount;
            }
            int                         discountType   = 0;  //0 = cart, 1 = coupon
            long                        ruleKey        = 0;
            long                        ruleType       = 0;
            double                      percentDiscount        = 0;
            boolean                     isCoupon               = false;

            String                      errorString            = "";
            String                      targetSKU              = "";
            int                 quantity                = 0;
            boolean                     isFlatFee               = false;
            double                      flatFee                = 0.0;
            String                      couponID               = null;
            PricingActionRecord pricingDiscount = new PricingActionRecord(discountType, ruleKey, ruleType, ruleCategory, ruleName, ruleDescription, isCoupon, isAbsolute, errorString, targetSKU, quantity, absoluteDiscount, percentDiscount, isFlatFee, flatFee, couponID);
            discounts.add(pricingDiscount);


         }

      return discounts;
     } catch(Exception e) {
        log.error("Error getting discounts",e);
     }
       return discounts;
    }


    /**
     * Applies the same filter and sign rule as getOLPDiscounts, but to coupon adjustments. Records
     * are coupon type 1 with quantity 1, the adjustment name doubles as the coupon ID, and amounts
     * are never added to cartTotDiscount.
     */
    private Vector getCouponDiscounts(OrderOFDataBean orderOFDataBean,boolean isShippingOnly) {

 
      Vector discounts=new Vector();
      try {
      ListIterator iter = orderOFDataBean.getOrderCouponDataIterator();

         while(iter.hasNext()) {
            OrderCouponDataBean adjBean = (OrderCouponDataBean)iter.next();

            // Get some of the values that are needed in the PricingActionRecord object
            adjBean.getOLPCategory();
            String adjReasonRecord = adjBean.getOLPReasonCode();


            boolean isShippingReasonCode = (adjReasonRecord==null)?false:adjReasonRecord.equalsIgnoreCase(OFUtil.CATEGORY_SHIP_DISCOUNT);
            if(isShippingOnly && !isShippingReasonCode || !isShippingOnly && isShippingReasonCode) {
               continue;
            }
            // add the discount to the correct vector
            String                 ruleName               = adjBean.getOLPName();
            String                         ruleDescription        = adjBean.getOLPReference();
            long                        ruleCategory           = (isShippingReasonCode)?20:10;  // 10 = discount, 20 = shipping discount
            boolean                     isAbsolute     = true;
            double                      absoluteDiscount       = (adjBean.getOLPAmount()).doubleValue();
            absoluteDiscount=absoluteDiscount*-1;
            int                         discountType   = 1;  //0 = cart, 1 = coupon
            long                        ruleKey        = 0;
            long                        ruleType       = 0;
            double                      percentDiscount        = 0;
            boolean                     isCoupon               = true;

            String                      errorString            = "";
            String                      targetSKU              = "";
            int                 quantity                = 1;
            boolean                     isFlatFee               = false;
            double                      flatFee                = 0.0;
            String                      couponID               = ruleName ;
            PricingActionRecord pricingDiscount = new PricingActionRecord(discountType, ruleKey, ruleType, ruleCategory, ruleName, ruleDescription, isCoupon, isAbsolute, errorString, targetSKU, quantity, absoluteDiscount, percentDiscount, isFlatFee, flatFee, couponID);
            discounts.add(pricingDiscount);


         }

      return discounts;
     } catch(Exception e) {
        log.error("Error getting discounts",e);
     }
       return discounts;
    }



}
