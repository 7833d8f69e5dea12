/*
 * Models a placed order as a specialised order inquiry list whose header, lines, addresses and
 * payments live in the order bean held in cartBean. Lifecycle operations such as place, change,
 * cancel, approve, reject, shipment and status messages each build a Hashtable of parameters and
 * pass a numeric input id, this object and the current user to the shared order state machine,
 * which moves the order and its line states. Edits mark the order dirty and keep a serialized copy
 * in the session under a key built from the cart key, and only saveHard writes it through the
 * inherited save. While the order is in its start state or dirty, totals, shipping and tax are
 * computed by the parent class; otherwise the values stored on the bean are returned. Returns
 * update line quantities and states, re-aggregate the order state, persist, and notify an
 * originating sales contract.
 */
package com.selnolia.apps.orderMgmt.orders.bizAPI;

import com.selnolia.api.apps.commerce.CommerceAPI;
import com.selnolia.api.apps.commerce.CommerceUtils;
import com.selnolia.api.apps.commerce.ICartStatusConstants;
import com.selnolia.api.apps.commerce.IInquiryListLineItem;
import com.selnolia.api.apps.commerce.IInquiryListLineItemIterator;
import com.selnolia.api.apps.commerce.IInquiryListPresentation;
import com.selnolia.api.apps.commerce.InquiryListAPIException;
import com.selnolia.api.apps.orderMgmt.oil.IOrderInquiryListLineItem;
import com.selnolia.api.apps.orderMgmt.oil.OrderInquiryListAPIException;
import com.selnolia.api.apps.orderMgmt.orders.IOrder;
import com.selnolia.api.apps.orderMgmt.orders.IOrderFactory;
import com.selnolia.api.apps.orderMgmt.orders.IOrderLineItem;
import com.selnolia.api.apps.orderMgmt.orders.IOrderLineStateMachine;
import com.selnolia.api.apps.orderMgmt.orders.IOrderStateMachine;
import com.selnolia.api.apps.orderMgmt.orders.OrderAPIException;
import com.selnolia.api.apps.orderMgmt.orders.OrdersAPI;
import com.selnolia.api.apps.orderMgmt.returns.IReturn;
import com.selnolia.api.apps.proposal.IProposal;
import com.selnolia.api.apps.salesContracts.ISalesContract;
import com.selnolia.api.apps.salesContracts.ISalesContractFactory;
import com.selnolia.api.apps.salesContracts.ISalesContractStateMachine;
import com.selnolia.api.apps.salesContracts.SalesContractAPI;
import com.selnolia.api.appservices.configuredItem.ILineItemContainer;
import com.selnolia.api.appservices.stateMachine.IInput;
import com.selnolia.api.appservices.stateMachine.InputFailedException;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.i18nbase.SelnoliaI18N;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.api.preferences.LegacyPreferences;
import com.selnolia.apps.commerce.bizAPI.ShoppingCartLineItemIterator;
import com.selnolia.apps.orderMgmt.oil.bizAPI.OILUtils;
import com.selnolia.apps.orderMgmt.oil.bizAPI.OrderInquiryList;
import com.selnolia.apps.orderMgmt.oil.bizAPI.OrderInquiryListLineItem;
import com.selnolia.apps.proposal.bizAPI.ProposalLineItem;
import com.selnolia.bean.simple.IAccOILHeader;
import com.selnolia.bean.simple.IAccOneReturn;
import com.selnolia.bean.simple.IAccOrder;
import com.selnolia.bean.simple.IAccOrderCancel;
import com.selnolia.bean.simple.IAccOrderChange;
import com.selnolia.bean.simple.IAccOrderLineItem;
import com.selnolia.bean.simple.IRdOrder;
import com.selnolia.bean.simple.IRdOrderShipmentUpdate;
import com.selnolia.bean.simple.IRdProposal;
import com.selnolia.bean.simple.IRdReturnLineItem;
import com.selnolia.bean.simple.IRdUser;
import com.selnolia.bean.simple.LineItemBean;
import com.selnolia.bean.simple.OILHeaderBean;
import com.selnolia.bean.simple.OILPaymentBean;
import com.selnolia.bean.simple.OrderAddressBean;
import com.selnolia.bean.simple.OrderBean;
import com.selnolia.bean.simple.OrderInquiryListBean;
import com.selnolia.bean.simple.OrderInquiryListLineItemAuxBasePriceBean;
import com.selnolia.bean.simple.OrderInquiryListLineItemBean;
import com.selnolia.bean.simple.OrderLineItemAuxOrderListPriceBean;
import com.selnolia.bean.simple.OrderLineItemBean;
import com.selnolia.dataservices.DataBean;
import com.selnolia.dcm.authentication.User;
import com.selnolia.dcm.core.SelnoliaAppEnv;
import com.selnolia.dcm.core.SelnoliaSession;
import com.selnolia.dcm.hosting.IStorefrontContext;
import com.selnolia.dcm.hosting.StorefrontContext;
import com.selnolia.reference.apps.orderMgmt.orders.bean.OrderPresentationBean;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.ResourceBundle;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Order extends OrderInquiryList implements IOrder {

/**
 * Logger for this class; it is used only at debug level, for refused modifications and for mixed
 * suppliers.
 */
private final static Logger log = LogManager.getLogger(Order.class.getName());

/**
 * Bundle holding the order-specific message keys used for exceptions and for the history comments
 * passed to the state machine.
 */
protected ResourceBundle OrdersBundle = SelnoliaI18N.getBundle("com.selnolia.reference.apps.orderMgmt.orders.OrdersResourceBundle");

/**
 * Zero used by containsNonZeroAmountGiftCardPaymentMethod to test for a strictly positive payment
 * amount.
 */
private final static BigDecimal BIG_DECIMAL_ZERO_VALUE = new BigDecimal(0);

/**
 * Exception held for display; it is set and read only through setExceptionForPresentation and
 * getExceptionForPresentation.
 */
protected Exception exceptionForPresentation=null;

/**
 * True only while ensureSingleQuantityForServiceContractibleItems runs. checkModifiable returns at
 * once while it is set, and the finally block in that method clears it even on failure.
 */
protected boolean fixingQuantityForServiceContractibleItem = false;

// CONSTRUCTORS //
// Basic constructor. //
public Order(OrderBean cartBeanI) throws OrderInquiryListAPIException {
  // Wraps an existing order bean, which the parent keeps as cartBean.
  super(cartBeanI);
}

// Constructor used for creating a cart bean from a serialized cart. //
public Order(SerializableOrder serializedCartObj) throws OrderInquiryListAPIException {
  // Rebuilds the order from the serialized copy that setDirty stores in the session.
  super(serializedCartObj);
}

/**
 * Creates a new empty order with the given name, currency and customer type through the parent
 * constructor.
 */
public Order(String newName, Long currencyCode, Long customerType) throws OrderInquiryListAPIException {
  super(newName, currencyCode, customerType);
}

/**
 * Turns a proposal into a placed order. The steps run in a fixed order: reject an expired
 * proposal, restore the bean by the proposal's cart key, split service-contractible quantities,
 * set initial states, copy quoted prices, shipping and discounts, restore addresses and finally
 * place the order. Because of this order, every line created by the split also receives a state
 * and a quoted price before placing.
 */
public Order(IProposal proposal, Long originalContainerKey) throws OrderInquiryListAPIException {
  IRdProposal proposalBean = (IRdProposal) proposal.getDataBean();
  Timestamp expirationDate = proposalBean.getExpiryDate();
  SelnoliaSession session = SelnoliaAppEnv.getCurrentSession();
  Calendar date = Calendar.getInstance(session.getLocale());
  // Current time is taken in the session locale; an expiry date earlier than this makes the
  // proposal unusable.
  Timestamp today = new Timestamp(date.getTime().getTime());

  if(today.after(expirationDate)) {
    throw new OrderAPIException("CMGT_ORDERS_EXPIRED_QUOTE");
  }

  try {
    // The order bean is restored under the proposal's own cart key.
    Long proposalKey = proposal.getDataInterface().getShoppingCartKey();
    cartBean = OrdersBeanFactory.getNewOrderBean();
    cartBean.setShoppingCartKey(proposalKey);
    cartBean.restore();
  } catch(ICCException icce) {
    String error = rbCommerceBizAPI.getString("CMGT_E_CART_RETRIEVE_FAILURE");
    throw new OrderAPIException(error, icce);
  }

  // Source type 11 is the value isSourceQuote tests for, so an order built here is later refused
  // by checkModifiable for non-enterprise users.
  try {
    ((OrderBean) cartBean).setOriginalContainerKey(originalContainerKey);
    ((OrderBean) cartBean).setSourceType(new Long(11L));
    // Runs before setInitState so that lines added by the split also get initial line states.
    ensureSingleQuantityForServiceContractibleItems();

    // set initial order and order line item states
    setInitState();

    // Runs after the split so the lines it added are priced as well; lines flagged as newly copied
    // are matched through their config container.
    setOrderLinePriceWithQuotePrice(proposal);

    setSupplierXshippingCharge(proposal.getSupplierXshippingCharge());
    boolean copyCartLevelDiscounts = true;
    boolean copyLineLevelDiscounts = true;
    boolean acceptErrors = false;
    // Cart-level and line-level discounts are both copied and errors are not accepted, so a failed
    // copy surfaces as an exception that is wrapped below.
    proposal.copyPricingDiscountsToOrderDiscounts(copyCartLevelDiscounts,
                                                               copyLineLevelDiscounts, acceptErrors);

    // The transient discount totals are taken directly from the proposal bean.
    BigDecimal cartTotalDiscount = proposalBean.getCartTotalDiscountTransient();
    cartBean.setCartTotalDiscountTransient(cartTotalDiscount);
    BigDecimal cartTotalShipDiscount = proposalBean.getCartTotalShipDiscountTransient();
    cartBean.setCartTotalShipDiscountTransient(cartTotalShipDiscount);

    restoreAllAddresses();
    // Placing is the last step. Any ICCException from it, or from the steps above, is rethrown as
    // OrderAPIException.
    place();
  } catch (ICCException icce ) {
    throw new OrderAPIException(icce);
  }
}

protected void setOrderLinePriceWithQuotePrice(IProposal proposal) throws ICCException {
  // For each ccs line item
  ListIterator ol_list = getAllLineItems();
  while(ol_list.hasNext()) {
    OrderLineItem oli = (OrderLineItem) ol_list.next();
    // A null newly-copied flag is treated as false, so only the direct key match applies.
    boolean bIsNewCopy = false;
    if(oli.getDataBean().getNewlyCopied() != null)
      bIsNewCopy = oli.getDataBean().getNewlyCopied();
    // Check the list of copied objects.
    // If a proposal line item matches a ccs line item replace its quoted price and other discount information
    ListIterator li = proposal.getAllLineItems();
    while(li.hasNext()) {
      ProposalLineItem plib = (ProposalLineItem) li.next();
      if(oli.getDataBean().getLineKey().longValue()==plib.getDataBean().getLineKey().longValue()
         ||bIsNewCopy&&plib.getDataBean().getLineKey().equals(new Long(oli.getDataBean().getConfigContainer()))) {
        BigDecimal price = plib.getDiscountMarkupPrice();
        ((OrderLineItemBean)oli.getDataBean()).setOrderListPrice(price);

        // Aux price handling
        ListIterator srcLi = plib.getAuxDiscountMarkupListPriceIterator();
        ListIterator destLi = ((OrderLineItemBean)oli.getDataBean()).getOrderLineItemAuxOrderListPriceIterator();

        CommerceUtils.copyLineItemAuxPrices(destLi,OrderLineItemAuxOrderListPriceBean.class, srcLi, false);
      }
    }
  }
}

/**
 * Gives the order and its lines their starting states. An order with no lines gets the state
 * machine's start state directly, which makes isInCreation true. Otherwise each line bean gets its
 * initial line state, stamped with the current user, and the line states are then aggregated into
 * the order status.
 */
protected void setInitState() throws OrderInquiryListAPIException {
  // get the order state machine, order line state machine and the IDs of the order/orderline
  // on which the validation is to be performed
  OrderStateMachine osm = (OrderStateMachine)OrdersAPI.getOrderStateMachine();
  OrderLineStateMachine olsm = (OrderLineStateMachine)osm.getOrderLineStateMachine();
  Long updatedByID = CommerceUtils.getCurrentUserKey();

  // for each ccs order line
  ListIterator iter = ((OrderBean)cartBean).getOrderLineItemIterator();

  try {
    if(cartBean.getLineItemCount()<=0) {
      ((OrderBean)cartBean).setOrderStatus(osm.startStateId);
    } else {
      while(iter.hasNext()) {
        // get the line item
        OrderLineItemBean olib = (OrderLineItemBean) iter.next();
        OrderLineItem oli = (OrderLineItem) getOrderLineItem(olib);
  
        olsm.setInitialState(olib, updatedByID);
      }
  
      // now aggregate the line states into the order state
      osm.aggregateLineStates((OrderBean)cartBean);
    }

  } catch(ICCException icce ) {
    throw new OrderInquiryListAPIException(icce);
  }
}


// overriden method

protected OrderInquiryListBean getCurrentBean() {
  // Supplies a fresh, empty order bean to the parent, or null if the bean factory fails.
  try {
    return OrdersBeanFactory.getNewOrderBean();
  } catch(com.selnolia.api.exception.ICCException e) {
    return null;
  }
}

// Also copies the order list price, its aux prices and the line ship address
protected void copyLineItem(LineItemBean fromLIB, LineItemBean toLIB) throws InquiryListAPIException {

  // The parent copies the common fields first. Then the order list price, the aux list prices
  // (when the aux price preference is on) and the line ship address are copied onto the target.
  try {
    super.copyLineItem(fromLIB, toLIB);
    OrderLineItemBean oliFLIB = (OrderLineItemBean) fromLIB;
    OrderLineItemBean oliTLIB = (OrderLineItemBean) toLIB;
  
    // order list price
    oliTLIB.setOrderListPrice(oliFLIB.getOrderListPrice());
    
    // aux prices
    if(LegacyPreferences.getBoolean("BusinessRule.C3_Pricing.enableAuxPrice")) {
      copyLineItemAuxPrices(oliTLIB.getOrderLineItemAuxOrderListPriceIterator(),
                                                       OrderLineItemAuxOrderListPriceBean.class,
                                                       oliFLIB.getOrderLineItemAuxOrderListPriceIterator(),
                                                       false);
    }
  
  	// A new ship address bean is created and filled field by field instead of reusing the source
  	// bean. It is added to the target line only when the source line has a ship address.
  	OrderAddressBean shipOAB = OrdersBeanFactory.getNewOrderLineItemShipOrderAddressBean();
  	OrderAddressBean copyFromShipOAB = oliFLIB.getOrderLineItemShipOrderAddressBean();
  	if (copyFromShipOAB != null){
    	shipOAB.setAddressType(copyFromShipOAB.getAddressType());	
    	shipOAB.setCountry(copyFromShipOAB.getCountry());
    	shipOAB.setAddress1(copyFromShipOAB.getAddress1());
    	shipOAB.setAddress2(copyFromShipOAB.getAddress2());
    	shipOAB.setCity(copyFromShipOAB.getCity());
    	shipOAB.setPostalCode(copyFromShipOAB.getPostalCode());
    	shipOAB.setState(copyFromShipOAB.getState());
    
    	// Both the creator and the updater of the copied address are set to the current user, not
    	// taken from the source address.
    	Long userKey = CommerceUtils.getCurrentUserKey();			
    	shipOAB.setUpdatedBy(userKey);
    	shipOAB.setCreatedBy(userKey);

    	oliTLIB.add(shipOAB);
	}
  } catch (ICCException e) {
    throw new OrderAPIException(e);
  }
}

/**
 * After the parent fills its fields, each new line gets its mandatory order fields from the ship
 * address of the first header.
 */
protected void setMandatoryLineItemFields(Hashtable params, LineItemBean lineBean) throws ICCException {
  OrderLineItemBean olib = (OrderLineItemBean)lineBean;
  
  super.setMandatoryLineItemFields(params, olib);
    
  OILHeaderBean ohBean = (OILHeaderBean)this.getFirstHeader();
  OrderAddressBean shipBean = (OrderAddressBean) ohBean.getShipOrderAddressBean();
  
  OrderLineItem oli = (OrderLineItem) getOrderLineItem(olib);
  oli.setMandatoryLineItemFields(shipBean);
}
// end overriden methods

// transition the state given a command
protected Long nextState(Long curState, String command) {
  if(curState.equals("Open") && command.equals("Order")) {
    return ICartStatusConstants.ORDERED;
  }
   
  return super.nextState(curState, command);
}

/**
 * Returns true only when the order status is 220; no state machine lookup is made.
 */
public boolean isOnCreditHold() {
  Long currentState = ((OrderBean)cartBean).getOrderStatus();
  if(220 == currentState.intValue()) return true;
  else return false;
}

/**
 * Asks the order state machine whether input 270 is allowed from the current status; nothing is
 * performed.
 */
public boolean canPlaceOnHold() {
  Long currentState = ((OrderBean)cartBean).getOrderStatus();
  return (OrdersAPI.getOrderStateMachine().isValidInput(currentState,new Long(270L)));
}

/**
 * Same test as canPlaceOnHold, but for input 290.
 */
public boolean canRemoveHold()   {
  Long currentState = ((OrderBean)cartBean).getOrderStatus();
  return(OrdersAPI.getOrderStateMachine().isValidInput(currentState,new Long(290L)));
}

/**
 * A lighter check: no gift card payment above zero, a valid user status, and a status from which
 * the change input is allowed. Quote source, approvals, coupons and discounts are not considered
 * here.
 */
public boolean isModifiableByCSR() {
  if(containsNonZeroAmountGiftCardPaymentMethod()) return false;

  if(!isUserStatusValid()) return false;
  
  return isOrderInModifiableState();
}

/**
 * Boolean form of checkModifiable; the reason for a refusal is only logged at debug level.
 */
public boolean isModifiable() {
  try {
    checkModifiable();
    return true;
  } catch(ICCException ex) {
    log.debug(ex.toString());
    return false;
  }

}

/**
 * Throws with a localized reason when the order may not be modified. The checks run in order and
 * the first failure wins. Enterprise users only go through the gift card check and
 * isModifiableByCSR. Other users are refused for a non-modifiable state, a quote source, an owner
 * who needs approvals, coupons, discounts or an invalid user status. Example: a non-enterprise
 * order with both coupons and discounts fails with the coupon message, because that check comes
 * first.
 */
public void checkModifiable() throws ICCException {
  if(fixingQuantityForServiceContractibleItem) {
    // bypass all tests because we are actually changing the quantity
    return;
  }

  if(containsNonZeroAmountGiftCardPaymentMethod()) {
    throw new ICCException(OrdersBundle.getString("CMGT_ORDERS_NOT_CHANGEABLE_GC"));
  }

  if(CommerceUtils.isCurrentUserEnterprise()) {
    if(!isModifiableByCSR())
      throw new ICCException(OrdersBundle.getString("CMGT_ORDERS_NOT_MODIFIABLE_STATE"));
    return;
  }

  if(!isOrderInModifiableState()) 
    throw new ICCException(OrdersBundle.getString("CMGT_ORDERS_NOT_MODIFIABLE_STATE"));

  if(isSourceQuote()) 
    throw new ICCException(OrdersBundle.getString("CMGT_ORDERS_SOURCED_FROM_QUOTE"));
  
  if(!isModifiableFromApprovalPOV()) 
    throw new ICCException(OrdersBundle.getString("CMGT_ORDERS_NOT_MODIFIABLE_DUE_TO_APPROVALS"));
   
   // hasCoupons reports failure with its own exception type, which is rewrapped so that callers
   // only see ICCException.
   try {
     if(hasCoupons()) 
       throw new ICCException(OrdersBundle.getString("CMGT_ORDERS_NOT_MODIFIABLE_DUE_TO_COUPONS"));
   } catch(InquiryListAPIException ilEx) {
     throw new ICCException(ilEx);
   }

   if(isDiscounted()) throw new ICCException(OrdersBundle.getString("CMGT_ORDERS_NOT_MODIFIABLE_DUE_TO_DISCOUNTS"));
   if(!isUserStatusValid()) throw new ICCException(OrdersBundle.getString("CMGT_ORDERS_INVALID_USER_STATUS"));
}


/**
 * A missing status counts as modifiable. Otherwise the order is modifiable when input 30, the same
 * input change() performs for a non-XML change, is valid from the current status.
 */
public boolean isOrderInModifiableState() {
  Long current_erp_state = ((OrderBean)cartBean).getOrderStatus();
  IOrderStateMachine osm=OrdersAPI.getOrderStateMachine();
  if(current_erp_state==null) return true; 
  return(osm.isValidInput(current_erp_state,new Long(30L)));
}

/**
 * Returns false when the current user is configured for approvals on this order. It also returns
 * false when the helper cannot be built, so a failure blocks modification.
 */
protected boolean isModifiableFromApprovalPOV() {
  Boolean approvalRequiredForOwner = null;

  try {
    SelnoliaSession session = SelnoliaAppEnv.getCurrentSession();
    IRdUser userBean = User.getCurrentUser().getUserBean();
    OrderApprovalHelper oah = (OrderApprovalHelper) OMWrapper.getObject(OrderApprovalHelper.class,
                                                                                (OrderBean) cartBean, userBean);
    approvalRequiredForOwner = new Boolean(oah.isUserConfiguredForApprovals());
  } catch (ICCException icce) {
    icce.printStackTrace();
    return false;
  }
  if(approvalRequiredForOwner.booleanValue()) return false;
  return true;
}

/**
 * The same rule applies to every user: deletion depends on having no positive gift card payment
 * and on the state machine.
 */
public boolean isDeletableByCSR() {
  return isDeletable();
}

public boolean isDeletable() {
  if(containsNonZeroAmountGiftCardPaymentMethod()) return false;
  
  Long current_erp_state = ((OrderBean)cartBean).getOrderStatus();
  // Input 40 is the same input that cancel() performs for a non-XML cancel.
  return(OrdersAPI.getOrderStateMachine().isValidInput(current_erp_state, new Long(40L)));
}

/**
 * Scans the payment methods of the first header only and returns true at the first one with
 * payment type 30 and an amount above zero. Null types and amounts are skipped. Example: type 30
 * with amount 0.00 gives compareTo 0 and is ignored, while 5.00 gives 1 and returns true.
 */
public boolean containsNonZeroAmountGiftCardPaymentMethod() {
  OILHeaderBean ohBean = (OILHeaderBean)this.getFirstHeader();
  Iterator iter = ohBean.getOILPaymentIterator();
  while(iter.hasNext()) {
    OILPaymentBean paymentMethod = (OILPaymentBean) iter.next();
    Long paymentType = paymentMethod.getPaymentType();
    if(paymentType!=null && paymentType.longValue()==30L) {
      BigDecimal paymentAmount = paymentMethod.getPaymentAmount();
      if(paymentAmount!=null && paymentAmount.compareTo(BIG_DECIMAL_ZERO_VALUE) == 1) {
        return true;
      }
    }
  }
  return false;
}

/**
 * Cancel from the application, not from an XML message.
 */
public IAccOrder cancel() throws ICCException {
  return cancel(false, null);
}

/**
 * Cancels through the state machine with input 40, or with 45 and the cancel bean added to the
 * parameters when the request comes from XML. A positive gift card payment blocks cancelling
 * before the state machine is reached. Returns the order bean after the transition.
 */
public IAccOrder cancel(boolean fromXML, IAccOrderCancel cancelBean) throws ICCException {
  if(containsNonZeroAmountGiftCardPaymentMethod()) throw new ICCException(OrdersBundle.getString("CMGT_ORDERS_NOT_CANCELABLE_GC"));
  
  int input=40;
  Hashtable ht1=new Hashtable();
  ht1.put("HistoryComment", OrdersBundle.getString("ORDER_HISTORY_COMMENT_ORDER_CANCEL"));
  
  if(fromXML) {
    input=45;
    ht1.put("cancelBean", cancelBean);
  }

  SelnoliaSession session = SelnoliaAppEnv.getCurrentSession();
    
  IRdUser userBean = User.getCurrentUser().getUserBean();
  
  try {
    OrdersAPI.getOrderStateMachine().performInput(new Long(input), this, userBean, ht1);
  } catch(InputFailedException e) {
    throw new ICCException(e);
  }
  
  return getAccOrder();
}

/**
 * Convenience form without aux list prices.
 */
public void changePriceQuantity(Long[] lineKeys2ChangeQuantity, Long[] lineKeys2ChangePrice,
                                Long[] newQuantities, BigDecimal[] newListPrices)
                                throws InquiryListAPIException {
  changePriceQuantity(lineKeys2ChangeQuantity, lineKeys2ChangePrice, newQuantities, newListPrices, null, false);
}

/**
 * Changes quantities and list prices of lines by key. The arrays must pair up: quantity keys with
 * quantities, price keys with list prices and, when given, aux price lists with list prices. Any
 * null array or length mismatch is rejected. Example: two price keys need exactly two list prices
 * and, if present, two aux price lists. All quantities are changed before any price, and price
 * keys that match no line are skipped without error. The order is marked dirty at the end, which
 * stores it in the session.
 */
public void changePriceQuantity(Long[] lineKeys2ChangeQuantity, Long[] lineKeys2ChangePrice,
                                Long[] newQuantities, BigDecimal[] newListPrices,
                                List[] newAuxListPrices, boolean keepAbsentAuxPriceTypes)
                                throws InquiryListAPIException {
  if(lineKeys2ChangeQuantity==null || lineKeys2ChangePrice==null ||
     newListPrices==null || newQuantities==null) {
    throw new InquiryListAPIException(CommerceBundle.getString("CMGT_E_COULD_NOT_MODIFY_LINE_ITEM"));
  }
   
  int noQuantLines = lineKeys2ChangeQuantity.length;
  int noPriceLines = lineKeys2ChangePrice.length;
  int noQuantities = newQuantities.length;
  int noListPrices = newListPrices.length;

  if(noQuantLines!=noQuantities || noPriceLines!=noListPrices) {
    throw new InquiryListAPIException(CommerceBundle.getString("CMGT_E_COULD_NOT_MODIFY_LINE_ITEM"));
  }
  
  if(newAuxListPrices!=null) {
    int noAuxListPrices = newAuxListPrices.length;
    if(noListPrices != noAuxListPrices) {
      throw new InquiryListAPIException(CommerceBundle.getString("CMGT_E_COULD_NOT_MODIFY_LINE_ITEM"));
    } 
  }
  
  // The CSR rule applies to every caller here, including non-enterprise users.
  if(!isModifiableByCSR()) {
    String error = CommerceBundle.getString("CMGT_E_COULD_NOT_MODIFY_LINE_ITEM");
    InquiryListAPIException ex = new InquiryListAPIException(error);
    ex.setError("CMGT_E_LIST_NOT_MODIFIABLE");
    throw(ex);
  }

  // CCDB_CART_ITEM does not exist
  if(cartBean==null) {
    String error = rbCommerceBizAPI.getString("CMGT_E_MISSING_CART_BEAN");
    throw new InquiryListAPIException(error);
  }
  
  int i;
  for(i = 0; i < noQuantLines; i++) {
    changeQuantity(lineKeys2ChangeQuantity[i], newQuantities[i]);
  }
  
  for(i = 0; i < noPriceLines; i++) {
    IOrderLineItem ioil = (IOrderLineItem) getLineItem(lineKeys2ChangePrice[i]);
    if(ioil!=null) {
      OrderLineItemBean olib = (OrderLineItemBean) ioil.getDataBean();
      if(olib!=null) {
        OrderLineItem oli = (OrderLineItem) getOrderLineItem(olib);
      
        // The parent line, when there is one, is looked up and handed to changePrice together with
        // the new price.
        Long pLinekey = olib.getParentLineKey();
        OrderLineItem pLine = null;
        try {
          if(pLinekey!=null) {
            pLine = getOrderLineItemGivenLineKey(pLinekey.intValue());
          }
        } catch(ICCException icce) {
          throw new InquiryListAPIException(icce);
        }
  
        List auxListPrice = null;
        if(newAuxListPrices!=null) {
          // Aux price lists are indexed like the price keys, so entry i belongs to
          // lineKeys2ChangePrice[i].
          auxListPrice = newAuxListPrices[i];
        }

        oli.changePrice(newListPrices[i], false, pLine, auxListPrice, keepAbsentAuxPriceTypes);
      }
    }
  }

  setDirty(true);
}
 
/**
 * Place from the application, not from an XML message.
 */
public IAccOrder place()  throws ICCException {
  return place(false);
}

/**
 * Refreshes the estimated delivery dates through the parent's method, then places through the
 * state machine with input 20, or 25 when the request comes from XML. Returns the order bean after
 * the transition.
 */
public IAccOrder place(boolean fromXML) throws ICCException {
  getEstimatedDeliveryDatesForOrderPlace();
  Hashtable ht1 = new Hashtable();
  ht1.put("HistoryComment", OrdersBundle.getString("ORDER_HISTORY_COMMENT_ORDER_PLACE"));
  int input = -1;

  if(fromXML) {
    input = 25;
  } else {
    input = 20;
  }

  SelnoliaSession session = SelnoliaAppEnv.getCurrentSession();
  IRdUser userBean = User.getCurrentUser().getUserBean();
  
  try {
    OrdersAPI.getOrderStateMachine().performInput(new Long(input), this, userBean, ht1);
  } catch(InputFailedException e) {
    throw new ICCException(e);
  }

  return getAccOrder();
}

/**
 * Performs input 60 with an approval history comment; nothing is returned.
 */
public void approve() throws ICCException {
  Hashtable ht1 = new Hashtable();
  ht1.put("HistoryComment", OrdersBundle.getString("ORDER_HISTORY_COMMENT_ORDER_APPROVED"));
  int input = 60;

  SelnoliaSession session = SelnoliaAppEnv.getCurrentSession();
  IRdUser userBean = User.getCurrentUser().getUserBean();
  
  try {
    OrdersAPI.getOrderStateMachine().performInput(new Long(input), this, userBean, ht1);
  }catch(InputFailedException e) {
    throw new ICCException(e);
  }
}

/**
 * Performs input 70 with a rejection history comment; nothing is returned.
 */
public void reject() throws ICCException {
  Hashtable ht1 = new Hashtable();  
  ht1.put("HistoryComment", OrdersBundle.getString("ORDER_HISTORY_COMMENT_ORDER_REJECTED"));
  int input = 70;

  SelnoliaSession session = SelnoliaAppEnv.getCurrentSession();
  IRdUser userBean = User.getCurrentUser().getUserBean();
  
  try {
    OrdersAPI.getOrderStateMachine().performInput(new Long(input), this, userBean, ht1);
  }catch(InputFailedException e) {
    throw new ICCException(e);
  }
}

/**
 * Change from the application, not from an XML message.
 */
public IAccOrder change() throws ICCException {
  return change(false, null);
}

/**
 * Records a change through the state machine with input 30, or with 35 and the change bean added
 * when the request comes from XML. Delivery dates are refreshed first by this class's own
 * override. A fresh copy of the order is loaded from the database before the transition and passed
 * under ORDER_OBJECT_BEFORE_CHANGES, next to this object with its changes.
 */
public IAccOrder change(boolean fromXML, IAccOrderChange updateBean) throws ICCException {
  if(containsNonZeroAmountGiftCardPaymentMethod()) throw new ICCException(OrdersBundle.getString("CMGT_ORDERS_NOT_CHANGEABLE_GC"));

  getEstimatedDeliveryDates();

  int input = -1;
  Hashtable ht = new Hashtable();
  ht.put("HistoryComment", OrdersBundle.getString("ORDER_HISTORY_COMMENT_ORDER_CHANGE"));
  if(fromXML) {
    ht.put("changeBean", updateBean);
    input = 35;
  } else {
    input = 30;
  }
  
  Long cartKey = cartBean.getShoppingCartKey();
  IOrderFactory fac = OrdersAPI.getFactory();
  // Loaded before performInput so the copy holds the stored state, not the result of the
  // transition.
  IOrder io = fac.getOrderFromDB(cartKey, false);
  IRdOrder oBean=(IRdOrder) io.getDataBean();

  // Walks the whole element tree of the order bean; the printed output is discarded.
  ByteArrayOutputStream bos=new ByteArrayOutputStream();
  ((DataBean)oBean).printElementTree("", new PrintStream(bos), false);

  ht.put("ORDER_OBJECT_BEFORE_CHANGES", oBean);

  SelnoliaSession session = SelnoliaAppEnv.getCurrentSession();
  IRdUser userBean = User.getCurrentUser().getUserBean();
  
  try {
    OrdersAPI.getOrderStateMachine().performInput(new Long(input), this, userBean, ht);
  } catch(InputFailedException e) {
    throw new ICCException(e);
  }

  return getAccOrder();
}
// end transitions

protected ListIterator getAllLineItemBeans() throws OrderAPIException {
  // Returns null when no bean is loaded.
  if(cartBean == null) return null;
  return ((OrderBean)cartBean).getOrderLineItemIterator();
}

/**
 * Wraps a bean iterator in the order-specific line iterator; returns null if the object manager
 * cannot build it.
 */
protected ShoppingCartLineItemIterator getShoppingCartLineItemIterator(ListIterator beanIterator) {
  try {
    return (OrderLineItemIterator) OMWrapper.getObject(OrderLineItemIterator.class, this, beanIterator);
  } catch(ICCException icce) {
    return null;
  }
}

protected String getBizObjType() {
  return "Order";
}

/**
 * Type code 2 identifies this list as an order to the shared inquiry list code.
 */
public int getInquiryListType() {
  return 2;
}

/**
 * Wraps a line bean in an OrderLineItem bound to this order through the object manager.
 * Construction failures surface as InquiryListAPIException.
 */
protected IOrderLineItem getOrderLineItem(OrderLineItemBean olib) throws InquiryListAPIException {
  try {
    return (OrderLineItem) OMWrapper.getObject(OrderLineItem.class, this, olib);
  } catch(ICCException icce) {
    throw new InquiryListAPIException(icce);
  }
}

public IInquiryListLineItem getLineItem(LineItemBean li) throws InquiryListAPIException {
  OrderLineItemBean olib = (OrderLineItemBean) li;
  return getOrderLineItem(olib);
}

/**
 * Builds a new order line bean with the order list price and the base price cleared. When the aux
 * price preference is on (off when unset), the aux list price list and the aux base price list are
 * each passed to the aux copy with no source list.
 */
protected LineItemBean getNewLineItemBean() throws ICCException {
  OrderLineItemBean olib = OrdersBeanFactory.getNewOrderLineItemBean();

  boolean useAuxPrice = LegacyPreferences.getBoolean("BusinessRule.C3_Pricing.enableAuxPrice",false);
  olib.setOrderListPrice(null);
  if(useAuxPrice) {
    copyLineItemAuxPrices(olib.getOrderLineItemAuxOrderListPriceIterator(),
                                                  OrderLineItemAuxOrderListPriceBean.class,
                                                  null, false);
  }

  olib.setBasePrice(null);
  if(useAuxPrice) {
    copyLineItemAuxPrices(olib.getOrderInquiryListLineItemAuxBasePriceIterator(),
                                                  OrderInquiryListLineItemAuxBasePriceBean.class,
                                                  null, false);
  }

  return olib;
}

// This method is here so that APIs outside can get access to cartBean (IAccOrder) without having
// to go through InquiryListAPI, etc.
public IAccOrder getAccOrder() {
  // Returns the live bean, so changes made through it are changes to this order.
  return (OrderBean)cartBean;
}

/**
 * Sets each major line's ship status by a fixed pattern. Lines alternate by position, and the
 * pattern flips when the cart key is even. Example: cart key 7 gives true, false, true for three
 * major lines, while cart key 8 gives false, true, false. Afterwards getPostShippingOrderInput
 * picks the order input from the shipped quantities, and the state machine performs it.
 */
public void processDummyShipMsg(IRdOrderShipmentUpdate sub) throws ICCException {
  int orderLineCount = ((OrderBean)cartBean).getOrderLineItemCount();

  int ck = ((OrderBean)cartBean).getShoppingCartKey().intValue();
  boolean switchTypes = false;
  if(ck%2==0) switchTypes = true;

  Iterator ol_list = cartBean.getLineItemIterator();
  int count=0;
  while(ol_list.hasNext()) {
    OrderLineItemBean olib = (OrderLineItemBean) ol_list.next();
    // Null beans and minor lines are skipped and do not advance the alternation count.
    if(olib==null) continue;
    OrderLineItem oli = (OrderLineItem) getOrderLineItem(olib);
    if(!oli.isMajorLine()) continue;
    
    boolean shipStatus = false;
    if(count % 2 == 0) shipStatus = true;
    if(switchTypes) shipStatus = !shipStatus;
    
    oli.Dummy_ShipLineItem(shipStatus);
    count++;
  }
  
  int input = getPostShippingOrderInput();
  Hashtable ht1 = new Hashtable();
  ht1.put("HistoryComment", OrdersBundle.getString("ORDER_HISTORY_COMMENT_ORDER_SHIPMENT"));
  
  SelnoliaSession session = SelnoliaAppEnv.getCurrentSession();
  IRdUser userBean = User.getCurrentUser().getUserBean();

  try {
    OrdersAPI.getOrderStateMachine().performInput(new Long(input),this,userBean,ht1);
  }catch(InputFailedException e) {
    throw new ICCException(e);
  }
}

/**
 * Hands the shipment update to the state machine as input 125, under the shipmentBean parameter.
 */
public void processShipMsg(IRdOrderShipmentUpdate sub) throws ICCException {
  int input = 125;

  Hashtable ht1 = new Hashtable();
  ht1.put("shipmentBean", sub);
  ht1.put("HistoryComment", OrdersBundle.getString("ORDER_HISTORY_COMMENT_ORDER_SHIPMENT"));
  
  SelnoliaSession session = SelnoliaAppEnv.getCurrentSession();
  IRdUser userBean = User.getCurrentUser().getUserBean();
  try {
    OrdersAPI.getOrderStateMachine().performInput(new Long(input),this,userBean,ht1);
  }catch(InputFailedException e) {
    throw new ICCException(e);
  }
}

/**
 * Chooses the order input after a shipment by checking the major lines in order. A line with more
 * shipped than requested throws, with the requested quantity, shipped quantity and line key in the
 * message. The first line with less shipped than requested returns 130 at once, so later lines are
 * not checked. If every line is fully shipped, or there are no major lines, 140 is returned.
 * Missing quantities count as 0. Example: requested 5 and shipped 3 gives 130.
 */
protected int getPostShippingOrderInput() throws ICCException {
  ListIterator ol_list = getMajorLineItems();
  while(ol_list.hasNext()) {
    OrderLineItem oli = (OrderLineItem) ol_list.next();
    OrderLineItemBean olib = (OrderLineItemBean) oli.getDataBean();
  
    int shippedSoFarQty = 0;
    int requestedQty = 0;
  
    if(olib.getQuantityShipped() != null) shippedSoFarQty = olib.getQuantityShipped().intValue();
    if(olib.getQuantity() != null) requestedQty = olib.getQuantity().intValue();

    if(shippedSoFarQty > requestedQty) 
      throw new ICCException(MessageFormat.format(OrdersBundle.getString("CMGT_ORDERS_INCORRECT_SHIPMENT_QUANTITY"),
                                                                               new String[] {new Long(requestedQty).toString(),
                                                                               new Long(shippedSoFarQty).toString(),olib.getLineKey().toString()}));
    else if(shippedSoFarQty < requestedQty) return 130;
  }
  
  return 140;
}
 
/**
 * Applies an ERP status update with the caller's input id. The order number, tax and shipping are
 * added to the parameters only when non-null, so the state machine sees absent keys rather than
 * null values.
 */
public void processStatusMsg(Long input, String erpOrderNumber, BigDecimal erpTax, BigDecimal erpShip) throws ICCException {
  Hashtable ht1 = new Hashtable();
  if(erpOrderNumber!=null) ht1.put("ERPOrderNumber",erpOrderNumber);
  if(erpTax != null) ht1.put("ERPTax", erpTax);
  if(erpShip != null) ht1.put("ERPShip", erpShip);
  
  ht1.put("HistoryComment", OrdersBundle.getString("ORDER_HISTORY_COMMENT_ORDER_STATUS_UPDATE"));

  Hashtable ht2 = new Hashtable();
  ht2.put("OrderStatus",((OrderBean)cartBean).getOrderStatus());
  
  SelnoliaSession session = SelnoliaAppEnv.getCurrentSession();
  IRdUser userBean = User.getCurrentUser().getUserBean();

  try {
    OrdersAPI.getOrderStateMachine().performInput(input,this, userBean, ht1);
  }catch(InputFailedException e) {
    throw new ICCException(e);
  }
}

/**
 * Builds the presentation bean through the object manager. Any exception, checked or not, is
 * wrapped in OrderAPIException.
 */
public IInquiryListPresentation getPresentationBean(boolean fillPromos) throws OrderAPIException {
  try {
    return (OrderPresentationBean)
    OMWrapper.getObject(OrderPresentationBean.class,this,new Boolean(fillPromos));
  }catch(Exception e) {
    throw new OrderAPIException(e);
  }
}

// Returns the order line item with the given line key
public OrderLineItem getOrderLineItemGivenLineKey(int lk) throws ICCException {
  // The int key is boxed to Long for the parent's lookup by key, and the bean is then rewrapped as
  // an OrderLineItem.
  IOrderLineItem ioil = (IOrderLineItem) getLineItem(new Long(lk));
  OrderLineItemBean olib = (OrderLineItemBean) ioil.getDataBean();
  return (OrderLineItem) getOrderLineItem(olib);
}

/**
 * Marks the returned lines, re-aggregates the order status from the line states, persists with
 * saveHard and then tells an originating sales contract that the return was accepted. Aggregation
 * comes before saving so that the new order status is written too.
 */
public void processReturnApprovalByEngine(IAccOneReturn rBean) throws ICCException {
  markOrderLinesForReturnApprovedEngine(rBean);
  // see if order should be marked returned
  OrdersAPI.getOrderStateMachine().aggregateLineStates((OrderBean)cartBean);
  saveHard();
  updateSalesContract(rBean, "RETURN_ACCEPTED");
}

public void processReturnApprovalByCSR(IAccOneReturn rBean) throws ICCException {
  
}

/**
 * Handles each return line in turn. It raises the order line's returned quantity and moves the
 * line to the state reached by line input 150. When the line has a parent, it re-aggregates the
 * parent's minor line states. For serializable items, it marks the serial lines RETURN_SUBMITTED.
 */
protected void markOrderLinesForReturnApprovedEngine(IAccOneReturn rBean) throws ICCException {
  OrderStateMachine osm = (OrderStateMachine)OrdersAPI.getOrderStateMachine();
  OrderLineStateMachine olsm = (OrderLineStateMachine)osm.getOrderLineStateMachine();
  Long userKey = CommerceUtils.getCurrentUserKey();

  ListIterator iter = rBean.getReturnLineItemIterator();
  while(iter.hasNext()) {
    IRdReturnLineItem rlib = (IRdReturnLineItem)iter.next();
    // get the corresponding line item
    Long lineKey = rlib.getOrderLineKey();
    OrderLineItem oli = getOrderLineItemGivenLineKey(lineKey.intValue());
    oli.incrementQuantityReturned(rlib.getQuantityReturned().intValue());

    IAccOrderLineItem olib = oli.getAccOrderLineItem();
    IInput input = olsm.getInput(olib.getOrderLineStatus(), new Long(150L));
    olsm.setGivenState(input.getNextStateId(), olib, userKey);
    
    Long parentLineKey = olib.getParentLineKey();
    if(parentLineKey != null) {
      OrderLineItem parentLineItem = getOrderLineItemGivenLineKey(parentLineKey.intValue());
      OrdersAPI.getOrderStateMachine().aggregateMinorLineStates(parentLineItem);
    }

    boolean serFlag = olib.getSerializableFlag();
    if(serFlag) {
      oli.markAllSerialLines(rlib, "RETURN_SUBMITTED");
    }
  }
}

/**
 * Marks lines exactly as an engine approval does, and also reports RETURN_ACCEPTED to a sales
 * contract.
 */
public void processReturnPending(IAccOneReturn rBean) throws ICCException {
  markOrderLinesForReturnPending(rBean);
  // see if order should be marked returned
  OrdersAPI.getOrderStateMachine().aggregateLineStates((OrderBean)cartBean);
  saveHard();
  
  updateSalesContract(rBean, "RETURN_ACCEPTED");
}

/**
 * Undoes the return marking, re-aggregates the order status, persists, and reports RETURN_REJECTED
 * to a sales contract.
 */
public void processReturnRejected(IAccOneReturn rBean) throws ICCException {
  markOrderLinesForReturnRejected(rBean);
  // see if order should be marked return_in_process
  OrdersAPI.getOrderStateMachine().aggregateLineStates((OrderBean)cartBean);
  saveHard();
  
  updateSalesContract(rBean, "RETURN_REJECTED");
}

protected void markOrderLinesForReturnPending(IAccOneReturn rBean) throws ICCException {
  markOrderLinesForReturnApprovedEngine(rBean);
}

/**
 * Mirror of markOrderLinesForReturnApprovedEngine: it lowers the returned quantity, applies line
 * input 190, re-aggregates the parent's minor states and marks serial lines RETURN_REJECTED.
 */
protected void markOrderLinesForReturnRejected(IAccOneReturn rBean) throws ICCException {
  OrderStateMachine osm = (OrderStateMachine)OrdersAPI.getOrderStateMachine();
  OrderLineStateMachine olsm = (OrderLineStateMachine)osm.getOrderLineStateMachine();
  Long userKey = CommerceUtils.getCurrentUserKey();

  ListIterator iter = rBean.getReturnLineItemIterator();
  while(iter.hasNext()) {
    IRdReturnLineItem rlib = (IRdReturnLineItem)iter.next();
    // get the corresponding line item
    Long lineKey = rlib.getOrderLineKey();
    OrderLineItem oli = getOrderLineItemGivenLineKey(lineKey.intValue());
    // decrement the quantity returned on the line item
    oli.decrementQuantityReturned(rlib.getQuantityReturned().intValue());
    
    OrderLineItemBean olib = (OrderLineItemBean) oli.getDataBean();
    IInput input = olsm.getInput(olib.getOrderLineStatus(), new Long(190L));
    olsm.setGivenState(input.getNextStateId(), olib, userKey);
    
    Long parentLineKey = olib.getParentLineKey();
    if(parentLineKey != null) {
      OrderLineItem parentLineItem = getOrderLineItemGivenLineKey(parentLineKey.intValue());
      OrdersAPI.getOrderStateMachine().aggregateMinorLineStates(parentLineItem);
    }
    
    boolean serFlag = olib.getSerializableFlag();
    if(serFlag) {
      oli.markAllSerialLines(rlib, "RETURN_REJECTED");
    }
  }
}

/**
 * True only when every major line shipped exactly its requested quantity and all of it was
 * returned; missing quantities count as 0. A line without a bean gives false, and an order with no
 * major lines gives true. Example: requested 2, shipped 2 and returned 1 gives false.
 */
protected boolean wasEverythingReturned() throws ICCException {
  ListIterator ol_list = getMajorLineItems();
  while(ol_list.hasNext()) {
    OrderLineItem oli = (OrderLineItem) ol_list.next();
    OrderLineItemBean olib = (OrderLineItemBean) oli.getDataBean();
    if(olib==null) return false;
    
    int shippedSoFarQty = 0;
    int requestedQty = 0;
    int returnedQty = 0;
    
    if(olib.getQuantityShipped() != null) shippedSoFarQty = olib.getQuantityShipped().intValue();
    if(olib.getQuantity() != null) requestedQty = olib.getQuantity().intValue();
    if(olib.getQuantityReturned() != null) returnedQty = olib.getQuantityReturned().intValue();
    
    if(shippedSoFarQty != requestedQty || returnedQty != shippedSoFarQty) return false;
  }
  return true;
}

/**
 * The price used is the one the order line item computes through getPrice, not a raw bean field.
 */
protected BigDecimal getRealPriceForLine(LineItemBean lineItem) throws InquiryListAPIException {
  IOrderLineItem oli = getOrderLineItem((OrderLineItemBean) lineItem);
  return oli.getPrice();
}

/**
 * Looks at every line bean, major and minor, and returns true at the first one with a shipped
 * quantity above zero.
 */
public boolean anythingShipped() {
  Iterator ol_list = ((OrderBean)cartBean).getOrderLineItemIterator();

  while(ol_list.hasNext()) {
    OrderLineItemBean olib = (OrderLineItemBean) ol_list.next();
    int iQntyShipped = 0;

    Long qntyShippedMajor = olib.getQuantityShipped();
    if(qntyShippedMajor!=null) iQntyShipped = qntyShippedMajor.intValue();
    if(iQntyShipped > 0) return true;
  }
  
  return false;
}

/**
 * The only path that persists. It calls the parent's save and then clears the dirty flag, which
 * also removes the session copy.
 */
public void saveHard() throws InquiryListAPIException {
  super.save();
  setDirty(false);
}

/**
 * Persisting through save() does nothing for orders; callers must use saveHard.
 */
public void save() throws InquiryListAPIException {
  // do nothing
}

////////////////////
// Dirty objects methods
////////////////////

// Changed orders are marked dirty and kept in the session (see setDirty()) until saveHard() is called.
public Vector addLineItems(Hashtable params) throws InquiryListAPIException {
  // After the parent adds the lines, the order is marked dirty (which stores it in the session)
  // and repriced. The SKUs the parent could not add are returned.
  Vector badSKUs = super.addLineItems(params);
  
  try {
    // cart becomes dirty and has to be persisted
    setDirty(true);
    fillCartWithPrices();
  } catch(InquiryListAPIException e) {
    throw e;
  }

  return badSKUs;
}

/**
 * Same as addLineItems for a single SKU: marks the order dirty, reprices it and returns the added
 * line.
 */
public IInquiryListLineItem addLineItem(String sku, Long requestedQuantity) throws InquiryListAPIException {
  OrderLineItem addedLine = (OrderLineItem) super.addLineItem(sku, requestedQuantity);
  // cart becomes dirty and has to be persisted
  setDirty(true);
  fillCartWithPrices();
  return addedLine;
}

/**
 * Adds a configured item, reprices the order and gives the new line its initial line state with
 * the current user. Any exception, including runtime ones, is wrapped in OrderAPIException.
 */
public LineItemBean addConfiguration(Long parentLineKey,
                                     ILineItemContainer container,
                                     Long quantity)
                                     throws InquiryListAPIException {
  try {
    LineItemBean liBean = super.addConfiguration(parentLineKey, container, quantity);
    fillCartWithPrices();

    OrderLineItemBean olib = (OrderLineItemBean) liBean;
    OrderLineItem oli = (OrderLineItem) getOrderLineItem(olib);
    Long userKey = CommerceUtils.getCurrentUserKey();

    OrderStateMachine osm = (OrderStateMachine)OrdersAPI.getOrderStateMachine();
    OrderLineStateMachine olsm = (OrderLineStateMachine)osm.getOrderLineStateMachine();
    olsm.setInitialState(olib, userKey);

    return olib;
  } catch(Exception ex) {
    throw new OrderAPIException(ex);
  }
}  

// RMA
public void processRMA(IReturn rbI) throws ICCException {
  // Passes the return object to the state machine as input 230, under OrderReturnObject.
  int input = 230;
  Hashtable ht=new Hashtable();

  ht.put("OrderReturnObject", rbI);

  SelnoliaSession session = SelnoliaAppEnv.getCurrentSession();
  IRdUser userBean = User.getCurrentUser().getUserBean();
  
  try {
    OrdersAPI.getOrderStateMachine().performInput(new Long(input), this, userBean, ht );
  } catch(InputFailedException e) {
    throw new ICCException(e);
  }
}

/**
 * Returnable when order input 150 is allowed from the current status.
 */
public boolean isReturnable() {
  Long current_erp_state=((OrderBean)cartBean).getOrderStatus();
  return(OrdersAPI.getOrderStateMachine().isValidInput(current_erp_state,new Long(150L)));
}

/**
 * Deletes the lines one by one. A failure stops the loop, and deletions made before it remain in
 * place.
 */
public void deleteLineItemsForCSR(Long[] lineKeys) throws InquiryListAPIException {
  int nLines = lineKeys.length;
  int i;
  
  for(i=0; i<nLines; i++) {
    deleteLineItemsForCSR(lineKeys[i]);
  }
}

/**
 * Deletes one major line together with its minor lines. The CSR rule, bean presence and write
 * access are checked first, and a missing or non-modifiable line is refused with
 * CMGT_E_LINE_NOT_MODIFIABLE. Minor lines are deleted before the configuration cleanup and the
 * major line. The order is marked dirty only when the deletion succeeded.
 */
public void deleteLineItemsForCSR(Long lineKey) throws InquiryListAPIException {
  if(!isModifiableByCSR()) {
    String error = rbCommerceBizAPI.getString("CMGT_E_COULD_NOT_DELETE_LINE_ITEM");
    InquiryListAPIException ex = new InquiryListAPIException(error);
    ex.setError("CMGT_E_LIST_NOT_MODIFIABLE");
    throw(ex);
  }
  
  // CCDB_CART_ITEM does not exist
  if(cartBean == null) {
    String error = rbCommerceBizAPI.getString("CMGT_E_MISSING_CART_BEAN");
    throw new InquiryListAPIException(error);
  }
  
  checkWriteAccess();
  
  try {
    // Get the required major line item.
    IInquiryListLineItem lineItem = getLineItem(lineKey);  
    // if doesn't exist or not modifiable
    if(lineItem == null) {  
      String error = rbCommerceBizAPI.getString("CMGT_E_COULD_NOT_DELETE_LINE_ITEM");
      InquiryListAPIException ex = new InquiryListAPIException(error);
      ex.setError("CMGT_E_LINE_NOT_MODIFIABLE");
      throw ex;
    } else {
      if(!lineItem.getIsModifiable()) {
        String error = rbCommerceBizAPI.getString("CMGT_E_COULD_NOT_DELETE_LINE_ITEM");
        InquiryListAPIException ex = new InquiryListAPIException(error);
        ex.setError("CMGT_E_LINE_NOT_MODIFIABLE");
        throw ex;
      }
    }
      
    // Remove minor line items, if any, that are part of this major line item.
    Iterator minorLines = lineItem.getMinorLines().iterator();
    while(minorLines.hasNext()) {
      IInquiryListLineItem minorLine = (IInquiryListLineItem)minorLines.next();
      minorLine.getDataBean().delete();
    }
    
    cleanupConfigurationOnLineRemoval(lineItem);
    
    // Remove major line item.
    lineItem.getDataBean().delete();
  } catch (ICCException icce) {
    String error = rbCommerceBizAPI.getString("CMGT_E_COULD_NOT_DELETE_LINE_ITEM");
    throw new InquiryListAPIException(error, icce);
  }
  
  setDirty(true);
}

// cart total.  It first checks if the request is for a dirty cart and uses the 
// DB version when it should.
public BigDecimal getSubtotal() throws InquiryListAPIException {
  // An order in its start state or with unsaved changes is totalled by the parent. Otherwise the
  // subtotal is the stored total less the cart discount. Example: a stored total of 100.00 and a
  // discount of 10.00 give 90.00.
  if(isInCreation() || isDirty()) {
    return super.getSubtotal();
  } else { 
    BigDecimal totalPrice = this.getTotal();
    totalPrice = totalPrice.subtract(this.getCartTotalDiscount()); 
    return totalPrice;
  }  
}

// get tax, shipping, etc
public BigDecimal getTotal() throws InquiryListAPIException {
  // Returns the stored total value for a persisted, unchanged order.
  if(isInCreation() || isDirty()) {
    return super.getTotal();
  } else { 
    BigDecimal totalPrice = ((OrderBean) cartBean).getTotalValue();
    return totalPrice;
  }
}

public BigDecimal getCartTotalDiscount() throws InquiryListAPIException {
  // A missing discount reads as zero, so the subtraction in getSubtotal has a value to use.
  BigDecimal totalDiscount = cartBean.getCartTotalDiscount();
  if(totalDiscount==null) totalDiscount=new BigDecimal(0);
  return totalDiscount;
}


// use status on list for this one
public boolean isDiscounted() {
  // Takes the parent's persistent discount flag rather than recomputing discounts; checkModifiable
  // relies on it.
  return super.getPersistentDiscountFlag();
}

/**
 * Saved discounts of type 10; getShipDiscountVector asks for type 20.
 */
public Vector getDiscountVector() {
  return super.getSavedDiscounts(new Long(10L));
}

public Vector getShipDiscountVector() {
  return super.getSavedDiscounts(new Long(20L));
}

// specific version of calculateShipping for order lists.  It first checks if the request is for a dirty cart and uses the 
// DB version when it should.
public BigDecimal calculateShipping(BigDecimal chargeLimit) throws ICCException {
  // For a persisted, unchanged order, the stored shipping charge of the order is returned.
  if(isInCreation() || isDirty()) {
    return super.calculateShipping(chargeLimit);
  } else { 
    BigDecimal totalShip = ((OrderBean) cartBean).getShippingCharges();
    return totalShip;
  }
}

// specific version of calculateShipping for order lists.  It first checks if the request is for a dirty cart and uses the 
// DB version when it should.
public BigDecimal calculateShipping(BigDecimal fLoadAmount, Long supplierKey) throws ICCException {
  if(isInCreation() || isDirty()) {
    return super.calculateShipping(fLoadAmount, supplierKey);
  } else { 
    BigDecimal totalShip = ((OrderBean) cartBean).getShippingCharges();
    return totalShip;
  }
}

// specific version of calculateTotalShipping for order lists.  It first checks if the request is for a dirty cart and uses the 
// DB version when it should.
public BigDecimal calculateTotalShipping(Long supplierKey) throws InquiryListAPIException {
  // Stored shipping is rounded to the extended price precision on this path.
  if(isInCreation() || isDirty()) {
    return super.calculateTotalShipping(supplierKey);
  } else { 
    BigDecimal totalShip = ((OrderBean) cartBean).getShippingCharges();
      totalShip = CommerceUtils.roundDecimalToExtPricePrecision(totalShip);
    return totalShip;
  }
}


/**
 * For a persisted, unchanged order, basic shipping is the stored shipping less the cart ship
 * discount, with a missing discount read as zero, and the result is rounded. Example: shipping
 * 15.00 with a ship discount of 5.00 gives 10.00. If no shipping amount is found, the result is
 * zero.
 */
public BigDecimal calculateSupplierTotalBasicShipping(Long supplierKey) throws InquiryListAPIException {
  if(isInCreation() || isDirty()) {
    return super.calculateSupplierTotalBasicShipping(supplierKey);
  } else {
    BigDecimal basicShipCharge = new BigDecimal(0);
    BigDecimal adjustedShipCharge = calculateTotalShipping(supplierKey);
    
    if(adjustedShipCharge!=null) {
      BigDecimal shipDiscounts;
      if(cartBean.getCartTotalShipDiscount() == null) {
        shipDiscounts = new BigDecimal(0);
      }else {
        shipDiscounts = cartBean.getCartTotalShipDiscount();
      }
      
      basicShipCharge = (adjustedShipCharge.subtract(shipDiscounts));
    }
    
    basicShipCharge = CommerceUtils.roundDecimalToExtPricePrecision(basicShipCharge);
    return basicShipCharge;
  }
}


// specific version of calculateTax for order lists.  It first checks if the request is for a dirty cart and uses the 
// DB version when it should.
public BigDecimal calculateTax(BigDecimal shippingAmount, boolean doExternalTax) throws ICCException {
  // For a persisted, unchanged order, the stored tax is returned.
  if(isInCreation() || isDirty()) {
    return super.calculateTax(shippingAmount, doExternalTax);
  } else { 
    BigDecimal tax = ((OrderBean) cartBean).getTax();
    return tax;
  }
}

public BigDecimal calculateTax(BigDecimal shippingAmount, boolean doExternalTax, Long supplierKey) throws ICCException {
  if(isInCreation() || isDirty()) {
    return super.calculateTax(shippingAmount, doExternalTax, supplierKey);
  } else { 
    BigDecimal tax = ((OrderBean) cartBean).getTax();
    return tax;
  }
}

/**
 * True when the source type is 11, the value the proposal constructor sets.
 */
public boolean isSourceQuote() {
  Long sourceTypeCode = ((OrderBean)cartBean).getSourceType();
  if(sourceTypeCode!=null) {
    if(sourceTypeCode.longValue()==11L) return true;
  }
  return false;
}

/**
 * Repricing depends on the order's stage. In the start state, the full parent repricing runs when
 * the order has no original container or is its own original. An order created from another
 * container uses the variant with false, and so does a dirty order. A persisted, unchanged order
 * is not repriced.
 */
public void fillCartWithPrices() throws InquiryListAPIException {
  if(isInCreation()) {
    Long originalContainerKey = ((OrderBean)cartBean).getOriginalContainerKey();
    if(originalContainerKey==null || originalContainerKey.equals(cartBean.getShoppingCartKey())
    ) {
      super.fillCartWithPrices();
    } else {
      super.fillCartWithPrices(false);
    }
  } else if(isDirty()) {
    super.fillCartWithPrices(false);
  }
}

/**
 * Marking dirty stores a serialized copy of this order in the session under "ShoppingCartKey" plus
 * the cart key; clearing removes that attribute. The parent flag is updated after the session.
 */
public void setDirty(boolean dirty) throws InquiryListAPIException {
  Long key = ((OrderBean)cartBean).getShoppingCartKey();
  if(dirty == true) {
    SelnoliaAppEnv.getCurrentSession().setAttribute("ShoppingCartKey" + key,
                                                              new SerializableOrder(this));
  } else {
    SelnoliaAppEnv.getCurrentSession().removeAttribute("ShoppingCartKey" + key);
  }
  super.setDirty(dirty);
}

/**
 * In creation means the status equals the state machine's start state; a null status is not in
 * creation.
 */
public boolean isInCreation() {
  OrderStateMachine osm=(OrderStateMachine)OrdersAPI.getOrderStateMachine();
  Long initState=osm.startStateId;
  Long current_order_state=((OrderBean)cartBean).getOrderStatus();
  if(current_order_state != null && current_order_state.equals(initState)) return true;
  else return false;
}


  // a function to throw an exception whenever a list has skus from multiple suppliers assigned.
  protected void ensureSingleSupplier() throws ICCException {
    // Compares each major line's supplier with the first one found, where a missing supplier
    // stands for the current seller. Example: suppliers 5, 5, 7 fail on the third line, after the
    // mismatching SKU is logged. An order with no major lines passes.
    int firstSupplierKey = -1;
    
    OrderInquiryListLineItemBean oillib = null;
    IInquiryListLineItemIterator list = getMajorLineItems();
    while ( list.hasNext() ) {
      IOrderInquiryListLineItem o1 = (IOrderInquiryListLineItem)list.next();
      Long supKey=o1.getSelectedSupplier();
      if(supKey==null) supKey = OILUtils.getCurrentSellerKey();
      if ( firstSupplierKey == -1 )
        firstSupplierKey = supKey.intValue();
      if ( firstSupplierKey != supKey.intValue() ) {
        oillib = (OrderInquiryListLineItemBean) o1.getDataBean();
        log.debug("All skus should be from the same supplier in an Order. "+
                    oillib.getSKU()+" is not.");

        throw new ICCException(OrdersBundle.getString("CMGT_ORDERS_DIFFERENT_SUPPLIERS"));
      }
    }
  }
  
  /**
   * Acts only for orders whose source type is 40. The source sales contract is loaded, and input
   * 120 is performed on it with this order, the return and the operation name. Orders from other
   * sources are left alone.
   */
  protected void updateSalesContract(IAccOneReturn rBean, String operation) throws ICCException {
    try {
      // if order is placed through sales contract, delegate request to sales contract
      Long sType = cartBean.getSourceType();
      if(sType!=null && sType.intValue()==40 ) {
        ISalesContractFactory factory = (ISalesContractFactory) CommerceAPI.getFactory(40);
        ISalesContract sc = (ISalesContract)
        factory.getInquiryList(cartBean.getSourceKey(), false);

        Long inputId = new Long(120L);
        
        Hashtable ht=new Hashtable();
        ht.put("ORDER_OBJECT",this);
        ht.put("RETURN_OBJECT",rBean);
        ht.put("RETURN_OPERATION",operation);
        
        SelnoliaSession session = SelnoliaAppEnv.getCurrentSession();
        IRdUser userBean = User.getCurrentUser().getUserBean();
        
        ISalesContractStateMachine sm = SalesContractAPI.getSalesContractStateMachine();
        sm.performInput(inputId, sc, userBean, ht);
      }
    } catch(InputFailedException e) {
      throw new ICCException(e.getMessage(), e);
    }
  }
  
  /**
   * Splits a major line with quantity above one into single-quantity lines when it holds a
   * service-contractible item. The line is set to quantity 1, and then the major line and its
   * minor lines are added again once for each remaining unit. Example: quantity 3 becomes one line
   * of 1 plus two added copies. The bypass flag lets these changes through checkModifiable and is
   * reset in finally.
   */
  protected void ensureSingleQuantityForServiceContractibleItems() throws OrderAPIException {
    fixingQuantityForServiceContractibleItem = true;
    try {
      IInquiryListLineItemIterator iter = getMajorLineItems();
      while(iter.hasNext()) {
        IOrderLineItem majorLineItem = (IOrderLineItem) iter.next();
        IAccOrderLineItem majorLineItemBean = (IAccOrderLineItem) majorLineItem.getDataBean();

        if(majorLineItemBean.getQuantity()!=null && majorLineItemBean.getQuantity()>1) {
          if(majorLineItem.hasServiceContractibleItem(true)) {
            // only allowed one
            long origQuantity = majorLineItemBean.getQuantity();
            Long majorLineItemKey = majorLineItemBean.getLineKey();
            changeQuantity(majorLineItemKey, new Long(1));
          
            long duplicateCounter = origQuantity-1;
            // duplicate the line item for quantity from major and minor lines
            Vector minorLines = majorLineItem.getMinorLines();
            // A null minor line list is treated as empty, so only the major line is copied.
            if(minorLines==null) minorLines = new Vector(0);
            LineItemBean sourceLineList[] = new LineItemBean[minorLines.size() + 1];
            sourceLineList[0] = (LineItemBean) majorLineItemBean;
          
            for(int i=0; i<minorLines.size(); i++) {
              IOrderLineItem minorLineItem = (IOrderLineItem) minorLines.get(i);
              LineItemBean minorLineItemBean = (LineItemBean) minorLineItem.getDataBean();
              sourceLineList[i+1] = minorLineItemBean; 
            }
          
            for(int j=0; j<duplicateCounter; j++) {
              addLineItems(sourceLineList);
            }
          }
        }
      }
    } catch(ICCException ex) {
      throw new OrderAPIException(ex);
    } finally {
      fixingQuantityForServiceContractibleItem = false;
    }
  }
  
  public boolean getPerformBomCompareDuringValidation() {
    return false;
  }
  
  /**
   * Returns the first line, major or minor, that has a maintenance model but no service contract
   * yet, or null when there is none.
   */
  public IOrderLineItem getFirstNewServiceContractibleItemLine() throws OrderAPIException {
    try {
      ListIterator iter = getAllLineItems();
      while(iter.hasNext()) {
        IOrderLineItem oli = (IOrderLineItem) iter.next();
        IAccOrderLineItem olib = (IAccOrderLineItem) oli.getDataBean();
        // see if line is new scontractbible item
        if(olib.getServiceMaintenanceModelKey()!=null && olib.getServiceContractKey()==null) {
          return oli;
        }
      }
    } catch(ICCException icceEx) {
      throw new OrderAPIException(icceEx);
    }
    return null;
  }

  /**
   * Convenience form that passes the input's id.
   */
  public void updateAndAggregateLineStatesBasedOnInput(IInput input, IRdUser userBean, boolean runValidation) throws OrderAPIException {
    updateAndAggregateLineStatesBasedOnInputId(input.getInputId(), userBean, runValidation);
  }

  /**
   * Applies one line input to the order's lines and then re-aggregates the order status. For a
   * major line whose separate-ship flag is explicitly false, the input goes to those minor lines
   * flagged as separately shipped, and the major line's state is then aggregated from its minors.
   * For any other major line, including one with a null flag, the input goes to the major line
   * itself. With runValidation off, the input is applied without first checking that it is valid
   * from the line's current state.
   */
  public void updateAndAggregateLineStatesBasedOnInputId(Long inputId, IRdUser userBean, boolean runValidation) throws OrderAPIException {
    try {
      IOrderStateMachine osm = OrdersAPI.getOrderStateMachine();
      IOrderLineStateMachine olsm = osm.getOrderLineStateMachine();
      boolean validInput;

      ListIterator list = getMajorLineItems();

      // go to each major line
      while(list.hasNext()) {
        OrderLineItem oli = (OrderLineItem)list.next();
        OrderLineItemBean olib = (OrderLineItemBean) oli.getDataBean();

        // check separateShip
        // if the major line has separate ship set to f, then look at the minor lines
        // and see which ones have separate ship set to t. if so, mark them
        Boolean separatelyShipped = olib.getSeparatelyShipped();
        if(separatelyShipped != null
        	 && !separatelyShipped.booleanValue()) {

          Vector minorLines = oli.getMinorLines();
          for(int i=0; i<minorLines.size(); i++) {
            OrderLineItem minorLI = (OrderLineItem) minorLines.get(i);
            OrderLineItemBean minorLIB = (OrderLineItemBean)minorLI.getDataBean();

            Boolean minorSeparatelyShipped = minorLIB.getSeparatelyShipped();
            if(minorSeparatelyShipped != null
            	 && minorSeparatelyShipped.booleanValue()) {

		  validInput = true;
		  // With validation on, lines for which the input is not valid keep their state instead of
		  // failing.
		  if(runValidation){validInput = olsm.isValidInput(minorLIB.getOrderLineStatus(), inputId);}
                  if(validInput){
                    IInput input = olsm.getInput(minorLIB.getOrderLineStatus(), inputId);
                    olsm.setGivenState(input.getNextStateId(), minorLIB, userBean.getUserKey());
		  }
            }
          }

	  osm.aggregateMinorLineStates(oli);

        } else {
	  validInput = true;
	  if(runValidation){validInput = olsm.isValidInput(olib.getOrderLineStatus(), inputId);}
          if(validInput){
            IInput input = olsm.getInput(olib.getOrderLineStatus(), inputId);
            olsm.setGivenState(input.getNextStateId(), olib, userBean.getUserKey());
          }
        }
      }

      // see if order should be marked shipped
      osm.aggregateLineStates((IAccOrder)getDataBean());
    } catch(ICCException ex) {
      throw new OrderAPIException(ex);
    }
  }

  public void setExceptionForPresentation(Exception ex) {
    this.exceptionForPresentation=ex;
  }

  public Exception getExceptionForPresentation() {
    return exceptionForPresentation;
  }

  /**
   * Calls the parent's method directly, so the storefront check in this class's override is
   * skipped when placing.
   */
  public void getEstimatedDeliveryDatesForOrderPlace() throws ICCException {
    super.getEstimatedDeliveryDates();
  }

  /**
   * Recalculates estimated delivery dates only for major lines that are dirty and shipped. The
   * first header's supplier is compared with the current storefront, and when a storefront is
   * known and differs, nothing is done. The parent's processing runs only when at least one line
   * qualifies.
   */
  public void getEstimatedDeliveryDates() throws ICCException {
    //Iterate across lines, checking edd date and storefront key
    //Get current storefront
    IStorefrontContext sf = StorefrontContext.getStorefrontContext();
    Long currStorefront = sf.getCurrentStorefrontKey();

    //get headers (should only be one)
    ListIterator headers = ((OrderBean)cartBean).getOILHeaderIterator();

    //the header
    OILHeaderBean header = null;

    /* Determine supplier.  If supplier of this list is not the current storefront, then we don't
     * want to try to recalculate the deliveryDates
     */
    if(headers.hasNext()) {
      header = (OILHeaderBean) headers.next(); 
    }
    Long sk = header.getSupplierKey();
    if(currStorefront != null && !currStorefront.equals(sk))
      return;

    //Line Items
    Iterator lines = getMajorLineItems();
    ArrayList shippedLines = new ArrayList();

    //iterate line items
    while(lines.hasNext()) {
      OrderInquiryListLineItem line = (OrderInquiryListLineItem) lines.next();
      boolean hasEdd = line.isDirty();
      if (hasEdd){
        if(line.getIsShipped()) {
          shippedLines.add(line);
        }
      }
    }

    if(shippedLines.size() > 0) {
      processEDDForLines(shippedLines);
    }
  }

  /**
   * True when the parent shows a delivery date. Otherwise the first header's stored delivery date
   * decides: true when it is set, false when it is null.
   */
  public boolean showDeliveryDate() throws InquiryListAPIException {
    try {
      if(super.showDeliveryDate()) {
        return true;
      } else {
        //Order has been persisted, use data from DB
        IAccOILHeader header = getFirstHeader();
        if(header.getDeliveryDate()==null) {
          return false;
        }
        return true;
      }
    } catch (ICCException e) {
      throw new InquiryListAPIException(e);
    } 
  }

}
