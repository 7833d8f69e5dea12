/*
 * Order line item that adds order behaviour on top of the cart line item. Once the cart is
 * ordered, prices come from the stored order list price. The order line state machine decides
 * whether the line can be changed. Shipments flow as follows: shipOneLine checks the major/minor
 * and separately-shipped rules, classifies the message with whatTypeLineItem and fixes the
 * serialization flag. shipSerialLine or shipNonSerialLine then checks the ship-complete and
 * quantity limits, and processLineStepTwo records the shipment and advances the line state.
 * Dummy_ShipLineItem drives the same path with generated shipment data. The shared state is the
 * inherited lineItemBean, cast to OrderLineItemBean, together with the inherited list and
 * cartBean.
 */
package com.selnolia.apps.orderMgmt.orders.bizAPI;

import com.selnolia.api.apps.appUtils.FormattingUtils;
import com.selnolia.api.apps.commerce.CommerceUtils;
import com.selnolia.api.apps.commerce.ICartStatusConstants;
import com.selnolia.api.apps.commerce.IInquiryListLineItem;
import com.selnolia.api.apps.commerce.InquiryListAPIException;
import com.selnolia.api.apps.orderMgmt.orders.IOrder;
import com.selnolia.api.apps.orderMgmt.orders.IOrderLineItem;
import com.selnolia.api.apps.orderMgmt.orders.IOrderLineStateMachine;
import com.selnolia.api.apps.orderMgmt.orders.IOrderStateMachine;
import com.selnolia.api.apps.orderMgmt.orders.OrdersAPI;
import com.selnolia.api.appservices.configuredItem.ILineItem;
import com.selnolia.api.appservices.configuredItem.ILineItemContainer;
import com.selnolia.api.appservices.productService.IBizProduct;
import com.selnolia.api.appservices.rulesEngine.IListType;
import com.selnolia.api.appservices.rulesEngine.IPresProperty;
import com.selnolia.api.appservices.stateMachine.IInput;
import com.selnolia.api.exception.SelnoliaException;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.i18nbase.SelnoliaI18N;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.api.preferences.LegacyPreferences;
import com.selnolia.apps.commerce.bizAPI.ShoppingCart;
import com.selnolia.apps.commerce.bizAPI.ShoppingCartLineItem;
import com.selnolia.apps.orderMgmt.oil.bizAPI.OrderInquiryListLineItem;
import com.selnolia.bean.simple.ExtAttributeBean;
import com.selnolia.bean.simple.IAccOrderLineItem;
import com.selnolia.bean.simple.IAccProduct;
import com.selnolia.bean.simple.IRdOILHeader;
import com.selnolia.bean.simple.IRdReturnLineItem;
import com.selnolia.bean.simple.IRdReturnSerialItem;
import com.selnolia.bean.simple.LineItemBean;
import com.selnolia.bean.simple.OrderAddressBean;
import com.selnolia.bean.simple.OrderBean;
import com.selnolia.bean.simple.OrderLineItemAuxOrderListPriceBean;
import com.selnolia.bean.simple.OrderLineItemBean;
import com.selnolia.bean.simple.OrderLineItemShipInfoBean;
import com.selnolia.bean.simple.OrderSerialItemBean;
import com.selnolia.bean.simple.OrderShipmentUpdateInfoBean;
import com.selnolia.bean.simple.OrderShipmentUpdateLineItemBean;
import com.selnolia.bean.simple.OrderShipmentUpdateQuantityLineItemBean;
import com.selnolia.bean.simple.OrderShipmentUpdateSerialLineItemBean;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Inherits lineItemBean, list and cartBean from OrderInquiryListLineItem, and falls back to that
 * class's cart pricing and validation when order-specific data is absent.
 */
public class OrderLineItem extends  OrderInquiryListLineItem
							implements IOrderLineItem {
  
    /**
     * Source of the order error texts that are thrown as ICCException messages, looked up by keys
     * such as CMGT_ORDERS_EXPECTING_COMPLETE_SHIPMENT.
     */
    private ResourceBundle OrdersBundle = 
          SelnoliaI18N.getBundle(
                "com.selnolia.reference.apps.orderMgmt.orders.OrdersResourceBundle");

    /**
     * Used in this class only for the message raised when changePrice fails.
     */
    protected ResourceBundle CommerceBundle =
          SelnoliaI18N.getBundle(
             "com.selnolia.reference.apps.commerce.CommerceResourceBundle");

    /**
     * Must stay declared before the header strings below, because instance field initializers run
     * in textual order and those lines read this bundle; moving it after them would make them
     * dereference null.
     */
    protected ResourceBundle rbCommerceBizAPI =
        SelnoliaI18N.getBundle("com.selnolia.apps.commerce.bizAPI.CommerceBizAPIResourceBundle");

    protected static final int RIGHT = 1;
    protected static final int LEFT = 0;
    String szSpace = " ";
    String szHyphen = "-";

    String szConfigurationSubtotalHeader    = rbCommerceBizAPI.getString(
                                        "CONFIGURATION_SUBTOTAL");

    protected String szIndent           = rbCommerceBizAPI.getString(
                                        "INDENT");

    protected String szIncludedHeader   = rbCommerceBizAPI.getString(
                                        "INCLUDED");

    /**
     * Shared logger for failed modifiability lookups and for extended attributes that cannot be
     * stored.
     */
    private static final Logger log = LogManager.getLogger(OrderLineItem.class);

/**
  * constructors for dealing with real Bizapi objects
  * They call constructors for Mutable layer underneath
  *
  */
    public OrderLineItem(ShoppingCart list, LineItemBean iLineItemBean) 
			throws InquiryListAPIException {

	// Binds the line to a live cart. Every order method later casts the bean to OrderLineItemBean,
	// so any other LineItemBean type would fail with ClassCastException at the first such call.
	super(list, iLineItemBean);
    }



/**
  * constructors for dealing with Mutable layer objects
  */
  public OrderLineItem(OrderLineItemBean ilib) 
			throws InquiryListAPIException {

	// Takes only the data bean. The same OrderLineItemBean cast rule applies to every later order
	// method.
	super(ilib);
    }

 @Override
 public IAccOrderLineItem getAccOrderLineItem() {
     // Returns the line's own bean object under the accessor interface, so a caller that changes
     // it changes this line's data.
     OrderLineItemBean olib = (OrderLineItemBean) lineItemBean;
     return olib;
 }

 /**
  * Deletion follows exactly the modification rules, including the separate branch for enterprise
  * (CSR) users.
  */
 public  boolean isDeletable () {
     return isModifiable();
 }

   @Override
   public BigDecimal getPrice() throws InquiryListAPIException {
	// The cart status picks the price source. OPEN uses the live cart pricing from the superclass.
	// ORDERED uses the stored order list price. Any other status leaves realPrice null.
	Long status = list.getDataBean().getCartStatusCode();
	OrderLineItemBean orderLine = (OrderLineItemBean) lineItemBean;
        BigDecimal realPrice = null;


	// determine price
	if( status.equals( ICartStatusConstants.OPEN ) ) {
          realPrice = super.getPrice();
	}
	else if( status.equals( ICartStatusConstants.ORDERED ) ) {
           // Example: an ORDERED line with a stored 19.99 returns 19.99 even if the catalog price
           // has since changed; if no price was stored, the cart pricing is used instead.
           realPrice = orderLine.getOrderListPrice();
           if( realPrice == null )  {
	     realPrice = super.getPrice();
           }
	}

	return realPrice;
    }
	
    @Override
    public ListIterator getAuxPriceIterator() throws InquiryListAPIException {
	// The inherited empty iterator is returned when the aux-price preference is off (its default
	// is false) or when the status is neither OPEN nor ORDERED.
	ListIterator realIter = emptyListIterator;
        // let's check if Aux Price is turned on
        if (LegacyPreferences.getBoolean(
                           "BusinessRule.C3_Pricing.enableAuxPrice", false)) {
	  Long status = list.getDataBean().getCartStatusCode();
	  OrderLineItemBean orderLine = (OrderLineItemBean) lineItemBean;
          BigDecimal realPrice = null;
  
  
	  // determine aux prices
	  if( status.equals( ICartStatusConstants.OPEN ) ) {
	      realIter = super.getAuxPriceIterator();
	  }
	  else if( status.equals( ICartStatusConstants.ORDERED ) ) {
             realPrice = orderLine.getOrderListPrice();
             // The stored aux prices are kept only when an order list price exists. When it is
             // null, both the aux prices and getPrice() fall back to the cart pricing, so the two
             // always come from the same source.
             realIter = orderLine.getOrderLineItemAuxOrderListPriceIterator();
             if( realPrice == null )  {
  	     realIter = super.getAuxPriceIterator();
             }
  	  }
        }
	return realIter;
    }


    /**
      * determines whether this lineitem resulted in a service contract creation
      * during shipment. This is for major lines only
      */
    protected boolean resultedInServiceContractCreation()
                        throws InquiryListAPIException  {
        // Returns true at the first non-null service contract key, checking the major line itself
        // and then each minor line; a null or empty minor list gives false.
        if (((OrderLineItemBean) lineItemBean).getServiceContractKey() != null) {
            return true;
        }

        // check in the minorlines
        Vector minorLines = this.getMinorLines();
        if (minorLines != null)  {
            for (int i=0; i < minorLines.size(); i++) {
                IInquiryListLineItem line = (IInquiryListLineItem) minorLines.get(i);
                // Each minor line's data bean is assumed to be an OrderLineItemBean.
                if (((OrderLineItemBean) line.getDataBean()).getServiceContractKey() != null)    {
                    return true;
                }
            }
        }
        return false;
    }

    /**
      * determines whether this lineitem was involved in a service contract creation
      * during shipment
      */
    protected boolean wasInvolvedInServiceContractCreation()
                      throws InquiryListAPIException   {
        OrderLineItem lineItemOfInterest = this;
        Long parentLineKey = lineItemBean.getParentLineKey();

        // look at the major line
        if (parentLineKey != null) {
            lineItemOfInterest = (OrderLineItem) list.getLineItem(parentLineKey);
        }
        return lineItemOfInterest.resultedInServiceContractCreation();
    }

    @Override
    public boolean isModifiable() {

      // Enterprise users take the CSR check. In the shown code that check applies the same
      // three-stage decision as the rest of this method.
      if(CommerceUtils.isCurrentUserEnterprise())
        return isModifiableByCSR();

      try {
          // The line is locked when separatelyShipped is set while the order has a status, or when
          // its configuration produced a service contract. A failed lookup is logged and also
          // treated as locked.
          if (((lineItemBean.getSeparatelyShipped() != null) && (((OrderBean) cartBean).getOrderStatus() != null))
                || (wasInvolvedInServiceContractCreation()) ) {
              return false;
          }
      } catch (ICCException e) {
          log.error(e.getMessage(), e);
          return false;
      }
      
      Long statusLong = ((OrderLineItemBean)lineItemBean).getOrderLineStatus();
      // A line that has no state yet, before the state machine has set an initial state, is always
      // modifiable.
      if (statusLong == null) {
          return true;
      }
      
      IOrderStateMachine osm = OrdersAPI.getOrderStateMachine();
      IOrderLineStateMachine olsm = osm.getOrderLineStateMachine();

      // modifiable if the modify input is allowed from the current line state
      if (olsm.getInput(statusLong, new Long(30L)) != null) {
        return true;
      } else {
        return false;
      }
    }

    /**
      * For CSR Enterprise checking
      */
   @Override
   public boolean isModifiableByCSR() {
	// Same checks and order as isModifiable: a separately shipped line on an order with a status,
	// or one involved in a service contract, is locked, and a failed lookup is logged and locks
	// the line too.
	try {
            if (((lineItemBean.getSeparatelyShipped() != null) && (((OrderBean) cartBean).getOrderStatus() != null))
                || (wasInvolvedInServiceContractCreation()) ) {
                return false;
            }
	} catch (ICCException e) {
            log.error(e.getMessage(), e);
            return false;
	}
	
        Long statusLong = ((OrderLineItemBean)lineItemBean).getOrderLineStatus();
        // A line with no state yet is modifiable.
        if (statusLong == null) {
            return true;
        }
        // get state machine
        OrderStateMachine osm = (OrderStateMachine) OrdersAPI.getOrderStateMachine();
        OrderLineStateMachine olsm = (OrderLineStateMachine)osm.getOrderLineStateMachine();
      
        // CSR Modify scenario when order has been submitted
        if (olsm.getInput(statusLong, new Long(30L)) != null) {
          return true;
        } else {
          return false;
        }
    }


    @Override
    protected ShoppingCartLineItem getShoppingCartLineItem(LineItemBean lineItemBean) 
							throws InquiryListAPIException {

     try {
        // Factory hook: lines the superclass builds from beans come out as OrderLineItem on the
        // same list. ICCException is rethrown as the API exception type.
        return (OrderLineItem) OMWrapper.getObject(OrderLineItem.class, list, 
								lineItemBean);
    } catch (ICCException icce) {
         throw new InquiryListAPIException(icce);
    }
}

    protected OrderSerialItem getNewOrderSerialItem(OrderSerialItemBean osib) 
					throws InquiryListAPIException {

	try {
		// Builds the serial item with this line as its owner; a creation failure is wrapped in
		// InquiryListAPIException.
		return (OrderSerialItem) OMWrapper.getObject( OrderSerialItem.class, 
						this, osib);
	}
	catch( ICCException e ) {
		throw new InquiryListAPIException( e );
	}
    }

    protected OrderSerialItemBean createNewSerialItem(String serNumber)
                                    throws ICCException {

        // Stamps the current time as both the return-request date and the shipped date, records
        // the current user as creator and updater, and marks the item shipped. The caller must
        // attach the bean to a line.
        OrderSerialItemBean osib = OrdersBeanFactory.getNewOrderSerialItemBean();
        osib.setSerialNumber(serNumber);
        osib.setReturnRequestDate(new Timestamp((new Date()).getTime()));
        osib.setShippedDate(new Timestamp((new Date()).getTime()));
        Long userKey = CommerceUtils.getCurrentUserKey();
        osib.setUpdatedBy(userKey);
        osib.setCreatedBy(userKey);
        osib.setShipped(Boolean.TRUE);
        return osib;
    }

   protected void addShippedSerialToLine(String serNumber) throws ICCException {

        // Add to serial item bean
        OrderLineItemBean olib = (OrderLineItemBean) lineItemBean;
        // A null shipped quantity counts as 0. Each call appends one serial and adds one, so
        // shipping N serials raises quantityShipped by N. Example: shipped 2, add one serial,
        // shipped becomes 3.
        int qtyShip = (olib.getQuantityShipped() == null)? 0 :
                                        olib.getQuantityShipped().intValue();

        OrderSerialItemBean osibean = createNewSerialItem(serNumber);
        olib.add(osibean);
        olib.setQuantityShipped(new Long(qtyShip +1));
    }

   protected OrderSerialItemBean getOrderSerialItemGivenSerialKey(int which)
                    throws ICCException {

        OrderLineItemBean olib = (OrderLineItemBean) lineItemBean;
        // Linear search comparing serial keys as int values; returns null when no serial matches.
        Iterator iter = olib.getOrderSerialItemIterator();
        while (iter.hasNext())  {
            OrderSerialItemBean osib = (OrderSerialItemBean) iter.next();
            Long lineKey = osib.getOrderSerialKey();
            if (lineKey.intValue() == which)  {
                return osib;
            }
        }
        return null;
    }

    protected void markAllSerialLines(IRdReturnLineItem rlib, String action)
                       throws ICCException {
        boolean testStatus = false;

        // For each serial on the return line, finds the matching order serial, stamps the
        // return-request date and sets the flag named by the action. RETURN_REJECTED clears
        // returnSubmitted, and any other unknown action string only updates the date.
        ListIterator siter = rlib.getReturnSerialItemIterator();
        while (siter.hasNext()) {
            IRdReturnSerialItem rsib = (IRdReturnSerialItem) siter.next();
            Long serKey = rsib.getOrderSerialKey();
            OrderSerialItemBean osib = getOrderSerialItemGivenSerialKey(serKey.intValue());
            osib.setReturnRequestDate(new Timestamp((new Date()).getTime()));
            if (action.equals("SHIPPED"))
            { osib.setShipped(Boolean.TRUE); }
            else if (action.equals("SHIPPED_RETURNED"))
            { osib.setReturned(Boolean.TRUE); }
            else if (action.equals("RETURN_SUBMITTED"))
            { osib.setReturnSubmitted(Boolean.TRUE); }
            else if (action.equals("RETURN_REJECTED"))
            { osib.setReturnSubmitted(Boolean.FALSE); }
        }
    }

    protected boolean wasEverythingInSerialLineReturned()
                    throws ICCException    {
        OrderLineItemBean olib = (OrderLineItemBean) lineItemBean;
        // Any missing serial bean, or a returned value that is null or false, gives false. A line
        // with no serials at all gives true.
        int serialCount = olib.getOrderSerialItemCount();
        for (int sc=0; sc < serialCount; sc++) {
            OrderSerialItemBean osib = olib.getOrderSerialItemBean(sc);
            if (osib == null) { return false; }
            if (!Boolean.TRUE.equals(osib.getReturned()))  { return false; }
        }
        return true;
    }


    /**
     * Simulated shipment that generates its own quantities, serial numbers and shipment data, then
     * follows the same serial or non-serial recording path as a real shipment message.
     */
    protected void Dummy_ShipLineItem(boolean inSerFlag) throws ICCException {

        OrderLineItemBean  olib = (OrderLineItemBean) lineItemBean;
        int shippedSoFarQty = 0, requestedQty = 0;

        if (olib.getQuantityShipped() != null)  {
            shippedSoFarQty = olib.getQuantityShipped().intValue();
        }

        // if quantity shipped is 0 then there is decision on the serialization
        // type of the line
        if ( (olib.getSerializableFlag() == null)
               || (shippedSoFarQty == 0 && (!olib.getSerializableFlag()) ) ) {
            olib.setSerializableFlag(new Boolean(inSerFlag));
        }

        boolean serFlag = olib.getSerializableFlag().booleanValue();

        // Shipcomplete information
        boolean scf = false;
        String sc = olib.getShipComplete();
        // Ship-complete is on only when the stored value is "Y", in any letter case.
        if ( (sc != null) && (sc.equalsIgnoreCase("Y") ) ) { scf = true; }

        // Quantity info
        if (olib.getQuantity() != null) {
            requestedQty = olib.getQuantity().intValue();
        }

	// Remaining quantity. Example: requested 10, already shipped 3, remaining 7.
	int max_qty = requestedQty - shippedSoFarQty;
        int numItemsDummyShipped = OrdersUtils.NUM_MAX_ITEMS_DUMMY_SHIPPED;

        // With the fixed rule on, each run ships up to NUM_MAX_ITEMS_DUMMY_SHIPPED items;
        // otherwise the cap is the RandomString nextInt() value modulo that maximum, plus one.
        if (!OrdersUtils.DUMMY_SHIP_FIXED_RULE) {
            // if fixed rule is not necessary, then randomize how many
            // items need be shipped
            int randNum = (new RandomString()).nextInt();
            randNum %= OrdersUtils.NUM_MAX_ITEMS_DUMMY_SHIPPED;
            numItemsDummyShipped = randNum + 1;
         }

	// Ships the smaller of the remaining quantity and the cap. Example: remaining 7 with cap 4
	// ships 4; remaining 2 with cap 4 ships 2.
	int qty_to_ship = (max_qty > numItemsDummyShipped)?
        numItemsDummyShipped: max_qty;


        // shipcomplete fixup
        if (scf  && (  (shippedSoFarQty > 0)
                      || (qty_to_ship != requestedQty) ) ) {
            throw new ICCException(OrdersBundle.getString(
                "CMGT_ORDERS_EXPECTING_COMPLETE_SHIPMENT"));
            }

        // Built before the branch so both paths record the same tracking, invoice, carrier and
        // date.
        OrderShipmentUpdateInfoBean shipmentInfo = createRandomShipmentBean(qty_to_ship);

        // SERIAL
        if (serFlag){
            for (int cnt=0 ;  cnt < qty_to_ship; cnt++) {
                // Serial numbers are the prefix followed by the counter, from 0 up to qty_to_ship
                // minus 1.
                String serNumber = OrdersConstants.SERIAL_NUMBER_PREFIX+ cnt;
                addShippedSerialToLine(serNumber);
            }
            // Called directly here because addShippedSerialToLine has already raised
            // quantityShipped. In the non-serial path, shipNonSerialLine updates the quantity
            // itself.
            processLineStepTwo(shipmentInfo, qty_to_ship, requestedQty, shippedSoFarQty);
        }
        else {// NON_SERIAL
                shipNonSerialLine(qty_to_ship, scf, shipmentInfo);
            }

    }

    protected OrderShipmentUpdateInfoBean createRandomShipmentBean(int numIncomingItems)
                                    throws ICCException {
        // Tracking and invoice numbers are both produced from this one seed value.
        int randSeed = (new RandomString()).nextInt();
        OrderShipmentUpdateInfoBean shipmentBean = OrdersBeanFactory.getNewOrderShipmentUpdateInfoBean();

        shipmentBean.setTrackingNumber((new RandomString()).getRandomString(randSeed));
        shipmentBean.setInvoiceNumber((new RandomString()).getRandomString(randSeed));
        shipmentBean.setShipCarrier(pickACarrier());

        int daysInThePast = (new RandomString()).nextInt();
        Locale loc = SelnoliaI18N.getSelnoliaLocale();
        Calendar calNow = Calendar.getInstance(loc);
        // Moves the shipment date from now by nextInt() days, using the application locale's
        // calendar.
        calNow.add(Calendar.DATE, daysInThePast);
        Date d = calNow.getTime();
        Timestamp restockDate = new Timestamp(d.getTime());
        shipmentBean.setShipmentDate(restockDate);

        return shipmentBean;
    }

/** Records the shipment information for this line and moves the line
  * to the fully or partially shipped state.
  *
  * @param shippedQty        The number of items that have been shipped
                            for this line (ONLY for this incoming request)
  * @param requestedQty      The number of items requested for this line
  * @param shippedSoFarQty   The number of items shipped prior to this incoming req
  * @ensure Ending line state is set
  * @exception ICCException  Error occured during state change
  */

    protected void processLineStepTwo(
                        OrderShipmentUpdateInfoBean infoBean ,
                        int shippedQty, int requestedQty, int shippedSoFarQty)
                                     throws ICCException  {

         // Add an entry to line_item_ship_info table
        OrderLineItemShipInfoBean suib = OrdersBeanFactory.getNewOrderLineItemShipInfoBean();
        // Copies only the non-null fields of the incoming shipment data. A null infoBean gives a
        // ship-info record that carries only the quantity.
        if (infoBean != null)   {
            if(infoBean.getTrackingNumber() != null) {
                suib.setTrackingNumber(infoBean.getTrackingNumber()); }
            if (infoBean.getInvoiceNumber()!= null)  {
                suib.setInvoiceNumber(infoBean.getInvoiceNumber()); }
            if (infoBean.getShipmentDate() != null)  {
                suib.setShipmentDate(infoBean.getShipmentDate()); }
            if (infoBean.getShipCarrier() != null) {
                suib.setShipCarrier(infoBean.getShipCarrier()); }
        }
        // Stores the quantity of this request alone, and each call appends another record, so the
        // ship history keeps one entry per shipment.
        suib.setShippedQty(new Long(shippedQty));
        OrderLineItemBean olib = (OrderLineItemBean) this.lineItemBean;
        olib.add(suib);

        int actionId = -1;
        // Example: requested 10 and 6 shipped before. A request for 4 makes gotRemainingQty true
        // and picks 140; a request for 3 picks 130.
        boolean gotRemainingQty = ( shippedQty == (requestedQty - shippedSoFarQty) );

        // Based on shipment, pick the input for the state of the line_item:
        // ship complete or ship part

        if (gotRemainingQty) {
            actionId = 140;
        }
        else {
            actionId = 130;
        }

        // Change line item state

        Long statusLong = ((OrderLineItemBean)lineItemBean).getOrderLineStatus();
        Long userKey = CommerceUtils.getCurrentUserKey();

        OrderStateMachine osm = (OrderStateMachine) OrdersAPI.getOrderStateMachine();
        OrderLineStateMachine olsm = (OrderLineStateMachine)osm.getOrderLineStateMachine();
        // The current state must define the chosen input. setGivenState then moves the bean to
        // that input's next state and records the current user.
        IInput input = olsm.getInput( statusLong, new Long(actionId));
        olsm.setGivenState(input.getNextStateId(), olib, userKey);
    }


    public void shipOneLine(OrderShipmentUpdateLineItemBean sil)
                    throws ICCException  {

        OrderLineItemBean olib = (OrderLineItemBean) lineItemBean;

        // verify if this line item can be shipped
        Boolean separatelyShipped =  olib.getSeparatelyShipped();
        // Major lines may ship unless separatelyShipped is explicitly false. Minor lines ship only
        // when it is explicitly true, so a null flag blocks a minor line but not a major one.
        if (isMajorLine()) {
          if ((separatelyShipped != null) && (!separatelyShipped.booleanValue()) )    {
                throw new ICCException(OrdersBundle.getString(
                                        "CMGT_ORDERS_SHIPMENT_NOT_ALLOWED_FOR_CONTAINER_ONLY_MAJOR"));
          }
        }
        else if ((separatelyShipped == null) || (!separatelyShipped) ) {
                throw new ICCException(OrdersBundle.getString(
                                "CMGT_ORDERS_SHIPMENT_ALLOWED_FOR_MAJOR_LINES_ONLY"));
  	}
        // Shipcomplete information
        boolean scf = false;
        String sc = olib.getShipComplete();
        // Same case-insensitive "Y" rule as the other ship-complete checks.
        if ( (sc != null)  &&  (sc.equalsIgnoreCase("Y") ) ) {
            scf = true;
           }

        // Find out whether the ship message has serial IDs or Quantity
        int type = whatTypeLineItem(sil);
        switch (type) {
            case 1: // serial line item
    	       // The first shipment fixes the serialization flag. A later message of the other
    	       // kind makes setSerializableFlag return false and the shipment is rejected before
    	       // any data changes.
    	       boolean ret = setSerializableFlag(true);
                        if (!ret)  {
                            throw new ICCException(OrdersBundle.getString(
                                            "CMGT_ORDERS_INVALID_SERIALIZATION_INFO_FOR_LINE"));
                            }
                        shipSerialLine(sil, scf);
                        break;
            case 2: // non-serial line item
                        ret = setSerializableFlag(false);
                        if (!ret)  {
                            throw new ICCException(OrdersBundle.getString(
                                            "CMGT_ORDERS_INVALID_SERIALIZATION_INFO_FOR_LINE"));
                        }
                        OrderShipmentUpdateQuantityLineItemBean quantityLine =
                                sil.getOrderShipmentUpdateQuantityLineItemBean();
                        // The quantity is taken from the message and checked against the ordered
                        // and already shipped amounts inside shipNonSerialLine.
                        Long q1 = quantityLine.getQuantity();

                        OrderShipmentUpdateInfoBean shipmentInfo =
                                        sil.getOrderShipmentUpdateInfoBean();
                        shipNonSerialLine(q1.intValue(), scf, shipmentInfo);
                        break;
            default:
                       throw new ICCException(OrdersBundle.getString(
                                            "CMGT_ORDERS_INCORRECT_LINE_SHIPMENT"));
        }

        //
        // No matter what species the line item is, if there are any extended
        // attributes in the incoming message that belong to this line item
        // or its associated child configuration objects, then set those same
        // attributes on the corresponding configuration objects thereby
        // persisting data sent in the incoming ship message to the db.
        //
        writeExtAttributesToConfiguration(sil);

        // if it is a minor line then we need to aggregateLineStates on the major line
        if (!isMajorLine()) {
            // Runs after this minor line's state change and the attribute copy, so the major
            // line's state is recomputed from minor states that are already updated.
            IOrderLineItem parentLineItem = (IOrderLineItem) getParentLine();
            IOrderStateMachine osm = OrdersAPI.getOrderStateMachine();
            osm.aggregateMinorLineStates(parentLineItem);
        }
    }

    /**
     * Copies extended attributes from a shipment message onto the matching configuration line,
     * converting values to each existing property's type. The configuration is only stashed on the
     * list here, not persisted.
     */
    protected void writeExtAttributesToConfiguration(OrderShipmentUpdateLineItemBean sil)
                throws ICCException
            {
            // This first iterator is used only to decide whether dropping the attributes deserves
            // a warning; a new iterator is fetched for the actual copy.
            ListIterator iter = sil.getExtAttributeIterator();
            boolean haveExtAttributes = iter.hasNext();

            OrderLineItemBean olib = (OrderLineItemBean) this.lineItemBean;
            String name;
            String valueString;

            IOrderLineItem majorLine = (IOrderLineItem)getParentLine();
            if (majorLine == null)
                {
                //
                // No parent line, so treat this line as a
                // single-line configuration.
                //
                majorLine = this;
                }

            Long majorLineKey = majorLine.getDataBean().getLineKey();

            // Configurations are found by the major line's key. A null container means the line
            // belongs to no configuration, so the attributes and the contract start date are both
            // skipped.
            ILineItemContainer configContainer =
                    list.getConfiguration(majorLineKey);

            if (configContainer == null)
                {
                if (haveExtAttributes)
                    {
                    log.warn("One or more ExtAttributes came in the shipment message for LineKey " +
                        olib.getLineKey() + " which is not part of a configuration; data is being ignored.");
                    }
                return;
                }

            boolean dirtyConfiguration = false;
            try
                {
                ILineItem configLine =  configContainer.findLineItem(olib.getLineKey());
                // Maps property names to their property objects, so that each incoming attribute
                // can be converted to the existing property's type.
                HashMap propMap = new HashMap();
                List propList = configLine.getProperties();
                if (propList != null)
                    {
                    for (iter = propList.listIterator(); iter.hasNext(); )
                        {
                        IPresProperty prop = (IPresProperty)iter.next();
                        propMap.put(prop.getName(), prop);
                        }
                    }

                OrderShipmentUpdateInfoBean shipmentInfo = sil.getOrderShipmentUpdateInfoBean();
                Timestamp shipDate = (shipmentInfo == null) ? null : shipmentInfo.getShipmentDate();
                // The shipment date replaces the contract start date only when the configuration
                // line already has that property. preserveProperty is called before each set, here
                // and below.
                if ((shipDate != null) && (propMap.get("CONTRACT: START_DATE") != null))
                    {
                    configLine.preserveProperty("CONTRACT: START_DATE");
                    configLine.set("CONTRACT: START_DATE", (Object)shipDate);
                    dirtyConfiguration = true;

                    propMap.put("CONTRACT: START_DATE", configLine.get("CONTRACT: START_DATE"));
                    }

                iter = sil.getExtAttributeIterator();
                while (iter.hasNext())
                    {
                    ExtAttributeBean attribute =  (ExtAttributeBean) iter.next();
                    name = attribute.getName();
                    valueString = attribute.getValue();

                    // An attribute with a null name is logged and skipped, and does not mark the
                    // configuration dirty.
                    if (name == null)
                        log.warn("Incoming ExtAttrib has a null name with a value of " + valueString);
                    else
                        {
                        IPresProperty prop = (IPresProperty)propMap.get(name);
                        // Names not already on the line are created with the raw String value.
                        if (prop == null)
                            {
                            configLine.preserveProperty(name);
                            configLine.set( name, (Object)valueString );
                            } else
                            {
                            // there is a prop of matching name
                            String typeName = null;

                            try
                               {
                               Object value = null;
                               int propType = prop.getType();
    
                               // The property's type code picks the conversion. Example: type 4
                               // turns "42" into Long 42, while type 1 turns "2.5" into Double
                               // 2.5.
                               switch (propType)
                                  {
                                  case 0:
                                      typeName = "String";
                                      value = valueString;
                                      break;
    
                                  case 1:
                                      typeName = "Double";
                                      value = new Double(valueString);
                                      break;
    
                                  case 2:
                                      typeName = "ListType";
                                      value = (IListType) OMWrapper.getObject(IListType.class,
                                          prop.getName(), valueString);
    
                                      break;
    
                                  case 3:
                                      typeName = "Integer";
                                      value = new Integer(valueString);
                                      break;
    
                                  case 4:
                                      typeName = "Long";
                                      value = new Long(valueString);
                                      break;
    
                                  case 5:
                                      typeName = "BigDecimal";
                                      value = new BigDecimal(valueString);
                                      break;
    
                                  case 6:
                                      typeName = "Date";
                                      // expects the JDBC timestamp escape format
                                      value = Timestamp.valueOf(valueString);
                                      break;
    
                                  // Unknown type codes fall back to storing the String and log the
                                  // mismatch rather than failing.
                                  default:
                                      value = valueString;
                                      log.warn("Incoming ExtAttribute of " + name + " (" + valueString +
                                          ") could not be mapped to IPresProperty type of " + propType +
                                          "; set as String instead.");
                                      break;
                                  }
    
                               configLine.preserveProperty(name);
                               configLine.set( name, value );
                               }
                           catch (Exception e)
                               {
                               // Any conversion or set failure becomes an ICCException with the
                               // attribute name, the raw value and the target type name. The type
                               // name is null if the failure happens before a case assigns it.
                               MessageFormat mf = new MessageFormat(OrdersBundle.getString(
                                   "CMGT_ORDERS_EXT_ATTRIBUTE_TYPE_MISMATCH"));
                               Object[] args = { name, valueString, typeName };
                               String fullErrorMessage = mf.format(args);
                               throw new ICCException(fullErrorMessage);
                               } // catch
    
                            } // else
                        // Any named attribute, converted or created, makes the configuration
                        // dirty.
                        dirtyConfiguration = true;
                        }
                    }

                if (dirtyConfiguration)
                    {
                    // The configuration is stashed against the major line's bean, so the whole
                    // configuration is saved with that line later.
                    list.stashDirtyConfiguration((LineItemBean) majorLine.getDataBean(),
                        configContainer);
                    }
                }
            catch (SelnoliaException e)
                {
                throw new ICCException(e);
                }
            }

    protected int whatTypeLineItem(OrderShipmentUpdateLineItemBean sil)
                    throws ICCException    {
        // A non-null quantity part marks a non-serial message and is checked first; a non-null
        // serial iterator marks a serial one; a message with neither is rejected.
        OrderShipmentUpdateQuantityLineItemBean suqlib = sil.getOrderShipmentUpdateQuantityLineItemBean();
        // Non-serial line
	if (suqlib != null) {
                return 2;
        }
        // Serial line
        ListIterator iterator  = sil.getOrderShipmentUpdateSerialLineItemIterator();
	if (iterator !=  null) {
                return 1;
        }

        throw new ICCException(OrdersBundle.getString(
                    "CMGT_ORDERS_INCORRECT_LINE_SHIPMENT"));
    }

    /**
     * On the first call the flag is stored and true is returned. Later calls only compare.
     * Example: stored true with incoming false logs the line key and returns false, leaving the
     * flag unchanged.
     */
    protected boolean setSerializableFlag(boolean serializable) throws ICCException {
        OrderLineItemBean olib = (OrderLineItemBean) lineItemBean;
	Boolean oldFlag = olib.getSerializableFlag();

        if (oldFlag == null) {
             olib.setSerializableFlag(new Boolean(serializable));
             return true;
	}

        if (oldFlag.booleanValue()== serializable) {
            return true;
        }
        else {
            OrdersUtils.logVerbose("Incoming msg does not have a matching serializable flag for this LineKey - "
                                + olib.getLineKey());
            return false;
        }
    }

    protected void shipSerialLine(OrderShipmentUpdateLineItemBean sil, boolean scf)
                    throws ICCException   {
        OrderLineItemBean olib = (OrderLineItemBean) lineItemBean;
        ListIterator iterator = sil.getOrderShipmentUpdateSerialLineItemIterator();
        // The count drives the ship-complete and limit checks; the iterator supplies the serial
        // numbers themselves.
        int numIncomingSerials = sil.getOrderShipmentUpdateSerialLineItemCount();

        int shippedSoFarQty = 0, requestedQty = 0;
	if (olib.getQuantityShipped() != null)  {
            shippedSoFarQty = olib.getQuantityShipped().intValue();
        }


        if (olib.getQuantity() != null) {
            requestedQty = olib.getQuantity().intValue();
        }

        // shipcomplete check
        if (scf  && (  (shippedSoFarQty > 0)
                      || (numIncomingSerials != requestedQty) ) ) {
                    throw new ICCException(OrdersBundle.getString(
                                    "CMGT_ORDERS_EXPECTING_COMPLETE_SHIPMENT"));
        }

        // sanity check
        if (numIncomingSerials > (requestedQty - shippedSoFarQty)) {
            OrdersUtils.logVerbose("Error: more serials shipped(" + numIncomingSerials +
                  ") than expected (" + (requestedQty-shippedSoFarQty) +"( for !! for LineKey = " +
                   olib.getLineKey());

            String [] args = { (new Long(requestedQty - shippedSoFarQty)).toString(),
                               (new Long(numIncomingSerials)).toString(),
                               (sil.getLineKey()).toString() };

            throw new ICCException(MessageFormat.format(OrdersBundle.getString(
                    "CMGT_ORDERS_INCORRECT_SHIPMENT_QUANTITY"), args));
        }

        OrderShipmentUpdateSerialLineItemBean si;
	while (iterator.hasNext()) {

            //Add the shipped serial items to  this line
            si = (OrderShipmentUpdateSerialLineItemBean) iterator.next();
            String serNumber =  si.getShippedSerialNumber();
            // Each serial raises quantityShipped by one as it is attached.
            addShippedSerialToLine(serNumber);
         }

        OrderShipmentUpdateInfoBean shipmentInfo =
                    sil.getOrderShipmentUpdateInfoBean();

        // shippedSoFarQty is the count read before the serials were added, so the
        // remaining-quantity test in processLineStepTwo is not thrown off by them.
        processLineStepTwo(shipmentInfo, numIncomingSerials,
                                requestedQty, shippedSoFarQty);
    }

    protected void shipNonSerialLine(int qty, boolean scf,
		OrderShipmentUpdateInfoBean infoBean) throws ICCException {
        OrderLineItemBean olib = (OrderLineItemBean) lineItemBean;
        int shippedSoFarQty=0, requestedQty =0;
	if (olib.getQuantityShipped() != null)
                        { shippedSoFarQty = olib.getQuantityShipped().intValue(); }


        if (olib.getQuantity() != null)
                        { requestedQty = olib.getQuantity().intValue(); }

        // shipcomplete fixup
        if (scf  && (  (shippedSoFarQty > 0)
                     || (qty != requestedQty) ) ) {
                    throw new ICCException(OrdersBundle.getString(
                            "CMGT_ORDERS_EXPECTING_COMPLETE_SHIPMENT"));
        }

        // sanity check
        if ( qty > (requestedQty - shippedSoFarQty)) {
                OrdersUtils.logVerbose("Error in NonSerialItem: Cannot receive more items than expected - "
		+ shippedSoFarQty + "," + requestedQty + ","  + qty);
                String [] args = { ((Integer)(requestedQty - shippedSoFarQty)).toString(),
                                   ((Integer)(qty)).toString(),
                                   olib.getLineKey().toString() };
                throw new ICCException(MessageFormat.format(OrdersBundle.getString(
                        "CMGT_ORDERS_INCORRECT_SHIPMENT_QUANTITY"), args));
        }

        // Updated before the state change. Example: 4 shipped plus 3 gives 7, while
        // processLineStepTwo still receives the prior value 4.
        olib.setQuantityShipped( new Long( shippedSoFarQty + qty));

        processLineStepTwo(infoBean, qty,
                                requestedQty, shippedSoFarQty);
    }

    protected String pickACarrier() {
        int numCarriers = OrdersConstants.carrier_list.length;
        int randNum = (new RandomString()).nextInt();
        // The carrier is the nextInt() value modulo the length of carrier_list, used as an index.
        int rangeNum = randNum % numCarriers;
        return OrdersConstants.carrier_list[rangeNum];
    }

    /** Sets the LineItem address
     *
     * @exception ICCException - If an error occurs while creating or updating
     *              the address bean.
     */
    protected void setLineItemAddress(OrderAddressBean shipBean, Long userKey)
                            throws ICCException {
        OrderLineItemBean olib = (OrderLineItemBean) lineItemBean;
        OrderAddressBean oab = olib.getOrderLineItemShipOrderAddressBean();
        // Copies country, three address lines, city, postal code and state only when the line has
        // no ship address yet. An existing address keeps its fields, but its type and user keys
        // are reset on every call.
        if (oab == null) {

            oab = OrdersBeanFactory.getNewOrderLineItemShipOrderAddressBean();
            oab.setCountry(shipBean.getCountry());
            oab.setAddress1(shipBean.getAddress1());
            oab.setAddress2(shipBean.getAddress2());
            oab.setAddress3(shipBean.getAddress3());
            oab.setCity(shipBean.getCity());
            oab.setPostalCode(shipBean.getPostalCode());
            oab.setState(shipBean.getState());
            olib.add(oab);
        }
        // ship address type
        oab.setAddressType( new Long(4L) );

        oab.setUpdatedBy(userKey);
        oab.setCreatedBy(userKey);
    }



    protected void setMandatoryLineItemFields(OrderAddressBean shipBean)
                            throws ICCException    {
        OrderLineItemBean olib = (OrderLineItemBean) lineItemBean;
        // set up user key
        Long userKey = CommerceUtils.getCurrentUserKey();

        //set line state
        OrderStateMachine osm = (OrderStateMachine) OrdersAPI.getOrderStateMachine();
        OrderLineStateMachine olsm = (OrderLineStateMachine)osm.getOrderLineStateMachine();
        // Puts the line into the state machine's initial state before the product details are
        // filled in.
        olsm.setInitialState(olib,userKey);

	olib.getLineKey();

        // set product name, catDescription
        String sku = olib.getSKU();
        // Product details are looked up only for product lines with a SKU and copied into the temp
        // fields. A lookup ICCException is swallowed, leaving those fields unset, so setup
        // continues without them.
        if (sku != null && isProduct()) {
                                try {
                                    IBizProduct skuBean = (IBizProduct) OMWrapper.getObjectByName(
                                                                            "com.selnolia.api.appservices.productService.IBizProduct");
	 			skuBean.setProductID(sku);
				skuBean.restoreAndReturnBoolean();
				IAccProduct iAccProduct = skuBean.getIAccProduct();
				olib.setTempName(iAccProduct.getName());
				olib.setTempCatalogDescription(iAccProduct.getDescription());
                                olib.setTempServiceFlag(skuBean.getServiceFlag());
				olib.setTempServiceMaintenanceModelKey(skuBean.getServiceMaintenanceModelKey());
				olib.setTempUnitOfMeasureCode(skuBean.getUnitOfMeasureCode());
				olib.setTempPickupableFlag(skuBean.getPickupableFlag());
				olib.setTempShippableFlag(skuBean.getShippableFlag());
			} catch( ICCException icce ) {
			    //ignore
					}
		}
    }

   /**
    * This Method is used to change the item price added to a cart.
    *
    * param newListPrice new list price for the line item
    * param bPersist whether to persist the cart afterwards
    * param pLine parent line to mark dirty as well, may be null
    * @exception InquiryListAPIException if the line item could not be modified
    */
    protected void changePrice(BigDecimal newListPrice, boolean bPersist, OrderLineItem pLine)
                                                                                        throws InquiryListAPIException {
      // Delegates with no new aux prices and without keeping absent aux types.
      changePrice( newListPrice, bPersist, pLine, null, false );
    }

    /**
    * This Method is used to change the item price added to a cart.
    *
    * param newListPrice new list price for the line item
    * param bPersist whether to persist the cart afterwards
    * param pLine parent line to mark dirty as well, may be null
    * param newAuxListPrices list of new aux prices
    * param keepAbsentAuxPriceTypes whether to keep existing aux price types missing from the new list
    * @exception InquiryListAPIException if the line item could not be modified
    */
    protected void changePrice(BigDecimal newListPrice, boolean bPersist, OrderLineItem pLine,
                                                List newAuxListPrices, boolean keepAbsentAuxPriceTypes)
                                                                                        throws InquiryListAPIException {


        // The price is rounded to list-price precision before the comparison. compareTo ignores
        // scale, so 10.0 and 10.00 count as unchanged and the line is not dirtied.
        OrderLineItemBean olib = (OrderLineItemBean) lineItemBean;

	if( olib != null ) {

	    try {
              boolean dataChanged = false;

              // let's check if Aux Price is turned on
              boolean enableAuxPrice = LegacyPreferences.getBoolean(
                                 "BusinessRule.C3_Pricing.enableAuxPrice", false);

		// set list price
                newListPrice = CommerceUtils.roundDecimalToListPricePrecision(newListPrice);
                BigDecimal lOrigPrice = olib.getOrderListPrice();
                if (lOrigPrice == null || lOrigPrice.compareTo(newListPrice) != 0)  {
                  olib.setOrderListPrice(newListPrice);
                  dataChanged = true;
                }

                // AUX Price
                if (enableAuxPrice) {
                  List auxPriceList = null;
                  ListIterator auxListPricesIterator = null;

                  // With keepAbsentAuxPriceTypes set, existing aux types missing from the new list
                  // are added to a copy of it; otherwise the new list replaces the old one. A null
                  // new list compares as a null iterator.
                  if (newAuxListPrices != null) {
                    if (keepAbsentAuxPriceTypes) {
                      auxPriceList = new ArrayList(newAuxListPrices);
                      CommerceUtils.addLineItemAuxPricesNotAlreadyInList(auxPriceList,
                                                     olib.getOrderLineItemAuxOrderListPriceIterator());
                    } else {
                      auxPriceList = newAuxListPrices;
                    }
                    auxListPricesIterator = auxPriceList.listIterator();
                  }

                  if (!CommerceUtils.isLineItemAuxPriceListsSame(auxListPricesIterator,
                                     olib.getOrderLineItemAuxOrderListPriceIterator())) {
                     // The comparison consumed the iterator, so a fresh one is made before
                     // copying.
                     if (auxPriceList != null )
                       auxListPricesIterator = auxPriceList.listIterator();
                     CommerceUtils.copyLineItemAuxPrices(olib.getOrderLineItemAuxOrderListPriceIterator(),
                                                    OrderLineItemAuxOrderListPriceBean.class, 
                                                    auxListPricesIterator, true);
                     dataChanged = true;
                  }

                }  // Aux price

		// save object
                if (dataChanged) {
                  // The line, and the parent line when given, are marked dirty only on a real
                  // change. Persisting is controlled by bPersist alone, whether or not anything
                  // changed.
                  setDirty(true);
                  if (pLine != null) {
                     pLine.setDirty(true);
                  }
		}

		if( bPersist ) {
		    cartBean.persist();
		}
	    }
	    catch( ICCException icce ) {
		throw new InquiryListAPIException( CommerceBundle.getString(
                                        "CMGT_E_COULD_NOT_MODIFY_LINE_ITEM"), icce );
	    }
	}
    }

/*
 * Formats the price in the given currency.
*/
    protected String getPriceWithCurrency(BigDecimal price, Long currencyCode){
       // Formatting is delegated to FormattingUtils with the currency code first and the price
       // second.
       return FormattingUtils.formatPrice(currencyCode, price);
    }

    public boolean getIsNewlyAdded() throws InquiryListAPIException {
        // When the order fulfillment integration preference is on, no line ever counts as newly
        // added.
        boolean orderOFIntegration = LegacyPreferences.getBoolean("SterlingFulfillment.OrderOFIntegration");
        if(orderOFIntegration) {
            return false;
        }

	try {
            // A missing line status is an error. It is rethrown through the generic catch below as
            // an InquiryListAPIException.
            Long lOrderStatus = ((OrderLineItemBean)(this.lineItemBean)).getOrderLineStatus();
            if (lOrderStatus == null) {
                throw new ICCException(OrdersBundle.getString("CMGT_ORDERS_INVALID_DATA"));
            }

	    OrderStateMachine osm = (OrderStateMachine) OrdersAPI.getOrderStateMachine();
            OrderLineStateMachine olsm = (OrderLineStateMachine)osm.getOrderLineStateMachine();
            Long sId = olsm.startState.getStateId();
            // A line counts as newly added only while its status still equals the line state
            // machine's start state.
            if (lOrderStatus.intValue() != sId.intValue()) {
                return false;
            }

            return true;

	} catch(Exception e) {
            throw new InquiryListAPIException(e);
	}
    }
    protected void incrementQuantityReturned(int qty) throws ICCException {
        OrderLineItemBean olib = (OrderLineItemBean) lineItemBean;
        Long l = olib.getQuantityReturned();

        // A null returned quantity counts as 0. Example: 2 returned plus 3 gives 5. The
        // return-request date is stamped on every call.
        if (l == null) {
            olib.setQuantityReturned(new Long(qty));
        } else {
            olib.setQuantityReturned(new Long(l.intValue() +qty));
        }
            olib.setReturnRequestDate(new Timestamp((new Date()).getTime()));

    }

    protected void decrementQuantityReturned(int qty) throws ICCException {
        OrderLineItemBean olib = (OrderLineItemBean) lineItemBean;
        Long l = olib.getQuantityReturned();

        // Decrementing needs an existing returned quantity; no date is stamped here.
        if (l == null)  {
            throw new ICCException(OrdersBundle.getString(
                                    "CMGT_ORDERS_INVALID_RETURNED_QTY"));
        }

	olib.setQuantityReturned(new Long(l.intValue() -qty));
    }


      /**
    *
    * Perform line item verification of the sku. This method looks at
    * the BusinessRule.Quotes.enableConfigurationValidationDuringOrderPlacement
    * rule to determine whether the configuration is validated as well.
    * @ensure line item is valid
    * @exception InquiryListAPIException if the verification fails
    * @return boolean.
    */
   @Override
   public boolean verifySKUValidity()
   		throws InquiryListAPIException {

	// Configuration validation stays on unless the preference is exactly "false", in any letter
	// case; a missing preference keeps it on.
	boolean validateConfiguration = true;

	String validateConfigurationRule = LegacyPreferences.getProperty( "BusinessRule.Quotes.enableConfigurationValidationDuringOrderPlacement" );
	if( validateConfigurationRule != null && validateConfigurationRule.equalsIgnoreCase( "false" ) ) {
	    validateConfiguration = false;
	}

	// only newly added line items report the verification result
     if(getIsNewlyAdded())
	return super.verifySKUValidity(validateConfiguration);
     else {
       // a) call the super class method as usual
       super.verifySKUValidity(validateConfiguration);
      // b) treat the line item as valid
       return true;
      }
    }

   /**
    * utility function to get the supplier.
    *
    * @return Long supplier key
    */
    @Override
    public Long getSelectedSupplier() throws InquiryListAPIException {
	// The supplier always comes from the order's first header; this requires the list to be an
	// IOrder.
	IOrder order = (IOrder) list;

	return order.getFirstHeader().getSupplierKey();
    }

    @Override
    public boolean isPricingError() {
    	try {
		// Any stored or cart price means no pricing error. With no price the superclass decides,
		// and an exception counts as an error.
		if( getPrice() != null ) {
			return false;
		}
		else {
			return super.isPricingError();
		}
	}
	catch( Exception e ) {

		return true;
	}
    }


    /**
     * Sets the supplier key of this line item to the supplier key of the
     * order header.
     */
    @Override
    public IRdOILHeader setSupplierKey(Long supplierKey) throws InquiryListAPIException  {
        try {
            IRdOILHeader iRdOILHeader = ((IOrder) list).getFirstHeader();
            Long headerSupplierKey = iRdOILHeader.getSupplierKey();
            // The stored key always ends up equal to the header's supplier key. Example: passing 7
            // when the header has 9 stores 9, and passing null stores 9 as well.
            if (supplierKey == null || (supplierKey != null && !supplierKey.equals(headerSupplierKey))) {
                supplierKey = headerSupplierKey;
            }
            getDataBean().setSupplierKey(supplierKey);

            return iRdOILHeader;
        } catch (Exception e) {
            throw new InquiryListAPIException(e);
        }
    }


	/**
	 * Indicates whether the delivery date for this purchaseable item would be
	 * shown in the user interface. The shopping cart delivery date is shown if
	 * that was selected by the server. For an ordered line item, the delivery date
	 * corresponds to the scheduled delivery date returned from the fulfillment
	 * service. If that value exists, this line item will have a delivery date
	 * shown.
	 * 
	 * @return boolean True if the delivery date for this purchasable item would be
	 *                 shown in the user interface.
	 * @throws InquiryListAPIException if there is a low level error in
	 *                                 determining whether the delivery date for
	 *                                 this purchasable item would be shown in the
	 *                                 user interface.
	 */
	@Override
	public boolean showDeliveryDate( )
		throws InquiryListAPIException
	{
		try
		{
			// The cart's own answer wins. Otherwise a line with a delivery date on its order bean
			// still shows one.
			if ( super.showDeliveryDate( ) )
				return true;

			if ( ((OrderLineItemBean) lineItemBean).getDeliveryDate() == null )
				return false;
			else
				return true;
		}
		catch ( ICCException icce )
		{
			throw new InquiryListAPIException( icce );
		}
	}
}
