/*
 * Wraps one cart or placed-order bean (the inherited cartBean) and moves it through the storefront
 * order lifecycle. A cart is held as an OrderInquiryListBean; place() reloads the same key as an
 * OrderBean, reprices, validates, authorizes payment, assigns an order number and saves it, after
 * which isPlacedOrder() becomes true and status, discount and line-bean accessors switch to their
 * order variants. The admin and customer actions (ship, reject, cancel, hold, change) ask the
 * storefront state machine whether the action is valid for the current status, apply the resulting
 * line and header states in memory, persist, email customer and admin, and record line history.
 * Line states feed back into the order status through setHeaderAndLineStates, which can roll the
 * order state up from the states of the major product lines.
 */
package com.selnolia.apps.hosting.orderMgmt.bizAPI;

import com.selnolia.api.apps.commerce.CommerceAPI;
import com.selnolia.api.apps.commerce.CommerceUtils;
import com.selnolia.api.apps.commerce.ICartStatusConstants;
import com.selnolia.api.apps.commerce.IInquiryListLineItem;
import com.selnolia.api.apps.commerce.InquiryListAPIException;
import com.selnolia.api.apps.hosting.SKUMapElement;
import com.selnolia.api.apps.hosting.SKUMappingAPI;
import com.selnolia.api.apps.hosting.StorefrontAPI;
import com.selnolia.api.apps.hosting.orderMgmt.IStorefrontOrder;
import com.selnolia.api.apps.hosting.orderMgmt.IStorefrontOrderStateMachine;
import com.selnolia.api.apps.hosting.orderMgmt.IStorefrontOrderStateMachineConstants;
import com.selnolia.api.apps.hosting.orderMgmt.StorefrontOrderAPIException;
import com.selnolia.api.apps.orderMgmt.oil.OrderInquiryListAPIException;
import com.selnolia.api.apps.profileMgr.userMgr.IAccUserContactHelper;
import com.selnolia.api.apps.profileMgr.userMgr.IUserMgrAPI;
import com.selnolia.api.appservices.payment.ICreditCardResponse;
import com.selnolia.api.appservices.payment.IOrderPaymentHelper;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.i18nbase.SelnoliaI18N;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.api.preferences.LegacyPreferences;
import com.selnolia.apps.commerce.bizAPI.ShoppingCart;
import com.selnolia.apps.commerce.bizAPI.ShoppingCartLineItemIterator;
import com.selnolia.apps.commerce.bizAPI.ShoppingCartRead;
import com.selnolia.apps.orderMgmt.oil.bizAPI.OrderInquiryList;
import com.selnolia.apps.orderMgmt.orders.bizAPI.OrderNumberGenerator;
import com.selnolia.bean.simple.IAccOILHeader;
import com.selnolia.bean.simple.IDataOrder;
import com.selnolia.bean.simple.IRdOrderInquiryList;
import com.selnolia.bean.simple.IRdUserContact;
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
import com.selnolia.bean.simple.OrderLineItemHistBean;
import com.selnolia.bean.simple.OrderLineItemShipInfoBean;

import java.io.PrintWriter;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.ResourceBundle;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The class name is passed to OMWrapper by other code paths (getNewCart, getCart), so instances
 * are expected to be created through the object manager and factories as well as directly.
 */
public class StorefrontOrder extends OrderInquiryList implements IStorefrontOrder {
  private static final Logger log = LogManager.getLogger(StorefrontOrder.class);

  /**
   * Read once per instance from preferences; when false, writeHistory returns at once and no
   * OrderLineItemHistBean rows are written for any action.
   */
  boolean ENABLE_ORDER_LINE_HISTORY = LegacyPreferences.getBoolean("BusinessRule.C3_Orders.enableOrderLineHistory");
  
  /**
   * Holds this class's own error messages and history comments, such as
   * CMGT_E_INVALID_NEXT_ORDER_STATE and ORDER_HISTORY_STOREFRONT_ORDER_SHIP; messages from the
   * inherited rbCommerceBizAPI are looked up separately.
   */
  protected ResourceBundle rb = SelnoliaI18N.getBundle(
      "com.selnolia.reference.apps.hosting.orderMgmt.StorefrontOrderResourceBundle");

  /**
   * Filled from the "prices" entry of the change parameters in extractChangeParameters and read by
   * position in getChangeLineItemParameters, so element n must be the price for change line n.
   */
  protected BigDecimal[] newPrices = null;
  /**
   * Filled from the "skuAuthorities" entry of the input parameters in extractInputParameters and
   * read by position in getLineItemParameters, so element n must belong to input line n.
   */
  protected String[] skuAuthorities = null;
  
  /**
   * Loads an existing cart or order by key. placedOrder picks which bean class is restored,
   * pricing runs only when requested, and SKU mappings are filled in every successful load.
   */
  public StorefrontOrder(final Long cartKey, final Boolean boolFillWithPrices, final Boolean placedOrder)
      throws OrderInquiryListAPIException {
    try {
      boolean bFillWithPrices = false;
      if (boolFillWithPrices != null) {
        bFillWithPrices = boolFillWithPrices.booleanValue();
      }
      // The bean class must match the placed status, because later code casts cartBean to
      // OrderBean whenever isPlacedOrder() is true.
      if (placedOrder != null && placedOrder.booleanValue()) {
        cartBean = (OrderBean) OMWrapper.getObjectByName(OrderBean.class.getName());
      } else {
        cartBean = (OrderInquiryListBean) OMWrapper.getObjectByName(OrderInquiryListBean.class.getName());
      }
      cartBean.setShoppingCartKey(cartKey);

      // Populates the bean from storage using the key set above; the owner read on the next lines
      // comes from this restore.
      cartBean.restore(null, null);

      // For a placed order owned by someone other than the current user, repricing is skipped even
      // if requested, so the bean keeps the prices it was restored with instead of going through
      // fillCartWithPrices.
      if (placedOrder != null && placedOrder.booleanValue()
          && !CommerceUtils.getCurrentUserKey().equals(cartBean.getOwnedBy())) {
        bFillWithPrices = false;
      }

      if (bFillWithPrices) {
        fillCartWithPrices();
      }

      // Runs for carts and orders alike and needs the lines restored above to build its lookup
      // array.
      fillCartWithSKUMappings();
    } catch (Exception e) {
      // The message comes from CMGT_E_CART_RETRIEVE_FAILURE while the error code set on the
      // exception is CMGT_E_LIST_RETRIEVE_FAILURE; callers that branch on the code should test for
      // the latter.
      String error = rbCommerceBizAPI.getString("CMGT_E_CART_RETRIEVE_FAILURE");
      StorefrontOrderAPIException ex = new StorefrontOrderAPIException(error, e);
      ex.setError("CMGT_E_LIST_RETRIEVE_FAILURE");
      throw ex;
    }
  }
  
  /**
   * Loads the key as a cart (OrderInquiryListBean), never as a placed order.
   */
  public StorefrontOrder(final Long cartKey, final Boolean boolFillWithPrices) 
    throws OrderInquiryListAPIException {
    this(cartKey, boolFillWithPrices, new Boolean(false));
  }

  /**
   * Loads the key as a cart without pricing; only SKU mappings are filled.
   */
  public StorefrontOrder(final Long cartKey) 
      throws OrderInquiryListAPIException {
    this(cartKey, new Boolean(false));
  }

  /**
   * Does no setup of its own, so cartBean stays as the superclass constructor leaves it until
   * something assigns it.
   */
  public StorefrontOrder() 
      throws OrderInquiryListAPIException {
    ;
  }
  
	
  /**
   * Delegates with a null transfer date, which in turn uses the current user as creator and owner
   * and persists the new cart.
   */
  public StorefrontOrder(final String name, final Long lCurrencyCode, final Long lCustomerType)
      throws OrderInquiryListAPIException {
    this(name, lCurrencyCode, lCustomerType, null);
  }

  /**
   * Creates a brand-new cart, always as an OrderInquiryListBean. When dateTransferred is non-null,
   * setDateTransferred inside setMandatoryCartFields calls save() itself, so persist is not the
   * only path that stores the cart.
   */
  public StorefrontOrder(final String listName, final Long currencyCode, final Long customerType,
              final Timestamp dateTransferred, final Long createdBy, final Long ownedBy, final Boolean persist)
      throws OrderInquiryListAPIException {
    try {
      cartBean = (OrderInquiryListBean) OMWrapper.getObjectByName(
          OrderInquiryListBean.class.getName());

      setMandatoryCartFields(listName, currencyCode, customerType, dateTransferred, createdBy, ownedBy);  

      // Keys are generated after the mandatory fields are set and before the optional save below.
      cartBean.generateKeys();

      // With persist null or false the new cart lives only in memory until a later save.
      if (persist != null && persist.booleanValue()) save();
    } catch (Exception e) {
      throw new OrderInquiryListAPIException(e);
    }
  }

  /**
   * Uses the current user as both creator and owner and always persists, because it passes persist
   * as true.
   */
  public StorefrontOrder(final String name, final Long lCurrencyCode, final Long lCustomerType,
                         final Timestamp dateTransferred)
      throws OrderInquiryListAPIException {
    this(name, lCurrencyCode, lCustomerType, dateTransferred, CommerceUtils.getCurrentUserKey(),
        CommerceUtils.getCurrentUserKey(), new Boolean(true));
  }

  /**
   * Takes currency and customer type from the current session context via CommerceUtils and
   * creates a persisted cart with no transfer date.
   */
  public StorefrontOrder(final String name)
      throws OrderInquiryListAPIException {
    this(name, CommerceUtils.getCurrentCurrencyCode(), CommerceUtils.getCurrentCustomerType(), null);
  }
  
  /**
   * Wraps an existing bean without restore, pricing or SKU mapping; whether it behaves as a placed
   * order depends on the bean's cart status code, not on this constructor.
   */
  public StorefrontOrder(final OrderInquiryListBean bean)
      throws OrderInquiryListAPIException {
    cartBean = bean;
  }
	

  /**
   * Wraps an OrderBean as given; if its cart status is not ORDERED it is still handled as a cart
   * by isPlacedOrder().
   */
  public StorefrontOrder(final OrderBean bean)
  throws OrderInquiryListAPIException {
    cartBean = bean;
  }

  /**
   * For a placed order the status is read straight from the OrderBean and may be null if none was
   * set; every unplaced cart reports OPEN.
   */
  public Long getOrderStatus() {
    if (isPlacedOrder()) {
      final OrderBean storefrontOrderBean = (OrderBean) cartBean;

      return storefrontOrderBean.getOrderStatus();
    }
    // any cart version is in "Open" state.
    //
    return IStorefrontOrderStateMachineConstants.OPEN;
  }

  /**
   * Does nothing for an unplaced cart, so a status only sticks once the bean's cart status is
   * ORDERED; place() sets ORDERED before calling this for the start state.
   */
  protected void setOrderStatus(final Long lOrderStatus) throws StorefrontOrderAPIException {
    try {
      if (isPlacedOrder()) {
        final OrderBean storefrontOrderBean = (OrderBean) cartBean;
        storefrontOrderBean.setOrderStatus(lOrderStatus);
      }
    } catch (ICCException e) {
      throw new StorefrontOrderAPIException(e);
    }
  }

  /**
   * True only when the cart status code equals ORDERED; a null status, or an OrderBean whose
   * status is not yet ORDERED (as in place() before its status is set), counts as a cart.
   */
  public boolean isPlacedOrder() {
    final Long lStatusCode = cartBean.getCartStatusCode();
    if ((lStatusCode != null) && (lStatusCode.equals(ICartStatusConstants.ORDERED))) {
      return true;
    } else {
      return false;
    }
  }
  
  /**
   * Returns true if Change Order is allowed by the customer for the current storefrontOrder.
   *
   * @return boolean
   */
  public boolean isModifiableByCustomer() {
    // first check if any discounts are applied to this order. If so, do not allow re-pricing
    if (isPlacedOrder() && isDiscounted()) {
      return false;
    }
    // Apart from the discount check, the customer is bound by the same state-machine rule as an
    // admin.
    return isChangeOrderProcessAllowed();
  }

  /**
   * Returns true if a change order process is allowed in the current state of the storefrontOrder
   * (from the state machine).
   *
   * @return boolean
   */
  public boolean isChangeOrderProcessAllowed() {
    // Any exception, including a failure to obtain the state machine, yields false and is logged
    // only at debug level, so a broken configuration looks like a disallowed action.
    try {
      final IStorefrontOrderStateMachine stateMachine =
          StorefrontAPI.getFactory().getStorefrontOrderStateMachine();

      return stateMachine.isValidAction(getOrderStatus(),
          stateMachine.getOrderChangeProcessAction());
    } catch (Exception e) {
      log.debug(e.getMessage());
      return false;
    }
  }
  
  /**
   * Returns true if the state machine allows the current storefrontOrder to be cancelled.
   *
   * @return boolean
   */
  public boolean isCancellable() {
    // Same pattern as isChangeOrderProcessAllowed, but asks about the cancel action; failures are
    // logged at debug level and reported as false.
    try {
      final IStorefrontOrderStateMachine stateMachine =
          StorefrontAPI.getFactory().getStorefrontOrderStateMachine();

      return stateMachine.isValidAction(getOrderStatus(), stateMachine.getOrderCancelAction());
    } catch (Exception e) {
      log.debug(e.getMessage());
      return false;
    }
  }
  
  
  /**
   * Returns true if the customer may cancel the current storefrontOrder.
   *
   * @return boolean
   */
  public boolean isCancellableByCustomer() {
    // for now it is same as is Cancellable.
    return isCancellable();
  }
  
  
  /**
   * Checks only the first header (index 0). Every payment must have a type; type 10 (the
   * credit-card branch) also needs expiry date, card type, payment number and both holder names,
   * and any other type needs a payment number. Then the shipping method and the bill, ship and
   * sold addresses (each with address1, city and country) must be present. Example: one check
   * payment with a number but a sold-to address lacking a city returns false. A header with no
   * payments passes the payment part.
   */
  public boolean validateHeaderFields() throws StorefrontOrderAPIException {
    final OrderInquiryListBean storefrontOrderBean = (OrderInquiryListBean) cartBean;

    final OILHeaderBean ohBean = storefrontOrderBean.getOILHeaderBean(0);

    boolean validateHeaderFields = true;
    
    final Iterator oilPaymentIter  = ohBean.getOILPaymentIterator();
    OILPaymentBean oilPaymentBean;
    
    // The loop stops at the first incomplete payment; later payments are not inspected once one
    // fails.
    while (oilPaymentIter.hasNext()) {
      oilPaymentBean = (OILPaymentBean)oilPaymentIter.next();
      
      final Long lPaymentType = oilPaymentBean.getPaymentType();
      if (lPaymentType == null) {
        validateHeaderFields = false;
        break;
      } else if (lPaymentType != null &&
                 lPaymentType.longValue() == 10L) {
        // credit card payment
        
        if (oilPaymentBean.getPaymentExpirationDate() == null) {
          validateHeaderFields = false;
          break;
        }

        if (oilPaymentBean.getCreditCardType() == null) {
          validateHeaderFields = false;
          break;
        }
        
        if (oilPaymentBean.getOrderPaymentNumber() == null) {
          validateHeaderFields = false;
          break;
        }

        if (oilPaymentBean.getCreditCardHolderFirstName() == null) {
          validateHeaderFields = false;
          break;
        }

        if (oilPaymentBean.getCreditCardHolderLastName() == null) {
          validateHeaderFields = false;
          break;
        }
      } else {
        
        if (oilPaymentBean.getOrderPaymentNumber() == null) {
          validateHeaderFields = false;
          break;
        }
      }
    }
    
    // A payment failure returns false before any address or shipping check runs.
    if (!validateHeaderFields) {return validateHeaderFields;}

    // Reset to false so that each early return below reports failure; only reaching the end of all
    // checks sets it back to true.
    validateHeaderFields = false;

    final Long lShippingMethod = ohBean.getShippingMethodCode();

    if (lShippingMethod == null) {return validateHeaderFields;}

    OrderAddressBean addressBean = null;

    addressBean = ohBean.getBillOrderAddressBean();
    // The null test inside the parenthesis repeats the first operand; the effective rule is that a
    // missing bean or any missing address1, city or country fails.
    if (addressBean == null || (addressBean != null && 
        (addressBean.getAddress1() == null ||
         addressBean.getCity() == null ||
         addressBean.getCountry() == null))) {
      return validateHeaderFields;
    }

    addressBean = ohBean.getShipOrderAddressBean();
    if (addressBean == null || (addressBean != null && 
       (addressBean.getAddress1() == null ||
        addressBean.getCity() == null ||
        addressBean.getCountry() == null))) { 
      return validateHeaderFields;
    }

    addressBean = ohBean.getSoldOrderAddressBean();
    if (addressBean == null || (addressBean != null && 
       (addressBean.getAddress1() == null ||
        addressBean.getCity() == null ||
        addressBean.getCountry() == null))) { 
      return validateHeaderFields;
    }

    validateHeaderFields = true;

    return validateHeaderFields;
  }

  /**
   * Only major product lines are checked; the first line whose validateAll(null) returns false
   * ends the scan with false, and a list with no major lines returns true. Any exception is
   * wrapped in StorefrontOrderAPIException.
   */
  public boolean validateLineHeaderFields() throws StorefrontOrderAPIException {
    try {
        final ListIterator iter = getMajorProductLineItems();

        int i = 0;
        while (iter.hasNext()) {
            final StorefrontOrderLineItem line =
                (StorefrontOrderLineItem) iter.next();

            if (!line.validateAll(null)) {return false;}
        }
    } catch (Exception e) {throw new StorefrontOrderAPIException(e);}

    return true;
  }

  /**
   * Returns true for every supplier key, null included, without looking at any line.
   */
  public boolean anyLinesForThisSupplier(final Long supplierKey) throws ICCException {
    // should be implemented appropriately
    return true;
  }
  
  /**
   * Applies an action to the in-memory header and line states only; nothing is persisted here, so
   * each caller follows it with storefrontOrderSave or save. A null action is ignored silently,
   * while an action the state machine rejects for the current status throws with
   * CMGT_E_INVALID_NEXT_ORDER_STATE.
   */
  public void performActionTransient(final Long action)
      throws StorefrontOrderAPIException {
    if (action == null) {
      return;
    }

    final IStorefrontOrderStateMachine storefrontOrderStateMachine =
        StorefrontAPI.getFactory().getStorefrontOrderStateMachine();

    if (!storefrontOrderStateMachine.isValidAction(getOrderStatus(), action)) {
      throw new StorefrontOrderAPIException(rb.getString(
          "CMGT_E_INVALID_NEXT_ORDER_STATE"));
    }

    setHeaderAndLineStates(action);
  }

  /**
   * Identical in effect to resetOrderToInProcess, including zeroed shipped quantities, emails and
   * a RESET_INPROCESS history entry.
   */
  public void acknowledge() throws StorefrontOrderAPIException {
    resetOrderToInProcess();
  }

  public void reject()
      throws StorefrontOrderAPIException {
    try {
      // Discards unsaved header or line edits so the rejection is applied to the stored order, not
      // to pending changes.
      if (isDirty()) {refresh();}

      // Change state to rejected
      performActionTransient(IStorefrontOrderStateMachineConstants.ADMIN_REJECT_ORDER_ACTION);

      final boolean resetToZero = true;
      // A rejected order reports nothing shipped on any qualifying line.
      setShippedQuantities(resetToZero);

      // Persisting before the emails means the mails are built from the already saved rejected
      // state.
      storefrontOrderSave();

      StorefrontOrderEmail.sendOrderUpdateMailToCustomer(this);

      StorefrontOrderEmail.sendOrderUpdateMailToAdmin(this);

      writeHistory(rb.getString("ORDER_HISTORY_STOREFRONT_ORDER_REJECT"));
      // The reversal runs last; if it fails, doAuthorizationReversal logs the error and returns
      // null, so the rejection still stands.
      doAuthorizationReversal();
    } catch (Exception e) {
      throw new StorefrontOrderAPIException(e);
    }
  }

  public void ship()
      throws StorefrontOrderAPIException {
    try {
      // Reloads from storage when there are unsaved edits, so shipping ignores them.
      if (isDirty()) {refresh();}

      // Change state to shipped
      performActionTransient(IStorefrontOrderStateMachineConstants.ADMIN_SHIP_ORDER_ACTION);

      final boolean resetToZero = false;
      // Passing false sets each qualifying line's shipped quantity equal to its ordered quantity.
      setShippedQuantities(resetToZero);

      // settle the payment; the admin is notified if the settlement fails
      //
      final IOrderPaymentHelper helper =
          (IOrderPaymentHelper) OMWrapper.getObject(IOrderPaymentHelper.class);

      // Settlement runs after the state change but before the save; its outcome never blocks
      // shipping.
      ICreditCardResponse result = helper.performSettlement((IDataOrder) cartBean,
          CommerceUtils.getCurrentUserKey());
      // A null result is treated as no failure; only a non-null unsuccessful result triggers the
      // admin mail.
      if ((result != null) && !result.isSuccess()) {
        StorefrontOrderEmail.sendSettlementFailureMailToAdmin(this, result);
      }

      // The shipped state and quantities are saved whether or not settlement succeeded.
      storefrontOrderSave();

      StorefrontOrderEmail.sendOrderUpdateMailToCustomer(this);

      StorefrontOrderEmail.sendOrderUpdateMailToAdmin(this);

      writeHistory(rb.getString("ORDER_HISTORY_STOREFRONT_ORDER_SHIP"));
    } catch (Exception e) {
      throw new StorefrontOrderAPIException(e);
    }
  }

  public void cancelByAdmin()
      throws StorefrontOrderAPIException {
    try {
      if (isDirty()) {refresh();}

      // Same sequence as reject, with the admin-cancel action and its own history text.
      performActionTransient(IStorefrontOrderStateMachineConstants.ADMIN_CANCEL_ORDER_ACTION);

      // reset shipped quantities to zero
      //
      final boolean resetToZero = true;
      // Cancelled orders report zero shipped on every qualifying line, matching the reject path.
      setShippedQuantities(resetToZero);

      storefrontOrderSave();

      StorefrontOrderEmail.sendOrderUpdateMailToCustomer(this);

      StorefrontOrderEmail.sendOrderUpdateMailToAdmin(this);

      writeHistory(rb.getString("ORDER_HISTORY_STOREFRONT_ORDER_CANCEL_BY_ADMIN"));
      // Releases the payment authorization after the cancel is saved; a failure here is logged and
      // not rethrown.
      doAuthorizationReversal();
    } catch (Exception e) {
      throw new StorefrontOrderAPIException(e);
    }
  }

  public void cancelByCustomer()
      throws StorefrontOrderAPIException {
    try {
      if (isDirty()) {refresh();}

      // Unlike cancelByAdmin, shipped quantities are left as they are on this path.
      performActionTransient(IStorefrontOrderStateMachineConstants.CUSTOMER_CANCEL_ORDER_ACTION);

      storefrontOrderSave();

      StorefrontOrderEmail.sendOrderUpdateMailToCustomer(this);

      StorefrontOrderEmail.sendOrderUpdateMailToAdmin(this);

      writeHistory(rb.getString("ORDER_HISTORY_STOREFRONT_ORDER_CANCEL_BY_CUSTOMER"));
      // The customer cancel also ends with a reversal whose failure is only logged.
      doAuthorizationReversal();
    } catch (Exception e) {
      throw new StorefrontOrderAPIException(e);
    }
  }

  /** change an order by a customer.
   *  @throws StorefrontOrderAPIException
   */
  public void changeByCustomer()
      throws StorefrontOrderAPIException {
    // Refuses with CMGT_E_ORDER_NOT_MODIFIABLE when the order is discounted or the state machine
    // disallows a change.
    try {
      if (!isModifiableByCustomer()) {
        throw new StorefrontOrderAPIException(rb.getString(
            "CMGT_E_ORDER_NOT_MODIFIABLE"));
      }
    // The history entry is written only after changeOrder has saved and emailed without throwing.
    changeOrder();
    writeHistory(rb.getString("ORDER_HISTORY_STOREFRONT_ORDER_CHANGE_BY_CUSTOMER"));
    } catch (ICCException e) {
      throw new StorefrontOrderAPIException(e);
    }
  }

  /** change an order by an admin.
   *  @throws StorefrontOrderAPIException
   */
  public void changeByAdmin()
      throws StorefrontOrderAPIException {
    // Admins skip the discount test that customers face; only the state machine decides.
    try {
      // validate the current state of the order. Rules may imposed to decide
      // whether the admin can change the order in the current state.
      //
      if (!isChangeOrderProcessAllowed()) {
        throw new StorefrontOrderAPIException(rb.getString(
            "CMGT_E_ORDER_NOT_MODIFIABLE"));
      }
    // Shares all of the change work with the customer path; only the gate and the history text
    // differ.
    changeOrder();
    
    writeHistory(rb.getString("ORDER_HISTORY_STOREFRONT_ORDER_CHANGE_BY_ADMIN"));
    } catch (ICCException e) {
      throw new StorefrontOrderAPIException(e);
    }
  }

  /**
   * Commits in-memory edits to a placed order. Unlike the other actions it does not refresh first,
   * because the pending edits are the change. Steps in order: validate, fix prices of newly added
   * lines, recompute totals, record the updater, reauthorize payment, mark the edited lines, apply
   * the change-process transition, persist, clear dirty and send the mails.
   */
  protected void changeOrder()
      throws StorefrontOrderAPIException, ICCException {
    // Only a placed order can be changed, since the cast to OrderBean below needs the order bean.
    if (!isPlacedOrder()) {
      throw new StorefrontOrderAPIException(rb.getString(
          "CMGT_E_ORDER_NOT_MODIFIABLE"));
    }

    final OrderBean storefrontOrderBean = (OrderBean) cartBean;

    final boolean isDirty = isDirty();

    // An unchanged order is refused with CMGT_E_ORDER_NOT_MODIFIABLE_NOTHING_CHANGED before any
    // pricing, payment or state work is done.
    if (!isDirty) {
      throw new StorefrontOrderAPIException(rb.getString(
          "CMGT_E_ORDER_NOT_MODIFIABLE_NOTHING_CHANGED"));
    }

    // validate the order. Rules may be imposed to decide
    // whether the changes are valid.
    //
    validateOrder();

    // Only lines without an order list price, that is lines added during this change, receive
    // prices; existing lines keep theirs.
    savePricesForNewLines();
    
    // Totals are recalculated after the new-line prices are fixed so they include the added lines.
    setOrderTaxShoppingTotal();

    final Long userKey = CommerceUtils.getCurrentUserKey();

    storefrontOrderBean.setUpdatedBy(userKey);

    final IOrderPaymentHelper oph = (IOrderPaymentHelper) OMWrapper.getObjectByName(
        "com.selnolia.api.appservices.payment.IOrderPaymentHelper");
    // Reauthorizes for the recalculated amount before states change and before anything is saved;
    // an ICCException here leaves the order unsaved.
    oph.performReauthorization(storefrontOrderBean, true, false, userKey);

    final IStorefrontOrderStateMachine stateMc =
        StorefrontAPI.getFactory().getStorefrontOrderStateMachine();

    // set the change state on every modified line.
    final ListIterator iter = getAllLineItems();

    while (iter.hasNext()) {
      final StorefrontOrderLineItem line =
          (StorefrontOrderLineItem) iter.next();

      // Only lines edited since the load get the change-line action as their line state; untouched
      // lines are left for the transition below.
      if (line.isDirty()) {line.setLineState(stateMc.getOrderChangeLineAction());}
    }

    // Applies the change-process action to header and major lines, possibly rolling the order
    // status up from line states.
    setHeaderAndLineStates(stateMc.getOrderChangeProcessAction());

    storefrontOrderSave();

    // Clears the dirty flag again after storefrontOrderSave so the next isDirty() reports no
    // pending edits.
    setDirty(false);
    
    StorefrontOrderEmail.sendChangeOrderMailToCustomer(this);

    StorefrontOrderEmail.sendOrderUpdateMailToAdmin(this);
  }

  public void place()
      throws StorefrontOrderAPIException {
    // Placing twice is refused with CMGT_E_PLACE_ORDER_ALREADY_PLACED.
    if (isPlacedOrder()) {
      throw new StorefrontOrderAPIException(rb.getString(
          "CMGT_E_PLACE_ORDER_ALREADY_PLACED"));
    }

    try {
      // Reloads the same stored cart as an OrderBean so the order-only fields (number, date,
      // status, totals) are available.
      final OrderBean orderCartBean = (OrderBean) OMWrapper.getObjectByName("com.selnolia.bean.simple.OrderBean");
      orderCartBean.setShoppingCartKey(getKey());
      orderCartBean.restore(null, null);
      
      // Takes the first header of the cart and of the reloaded order; next() is called without
      // hasNext(), so a bean with no header throws NoSuchElementException, which is not an
      // ICCException and escapes unwrapped.
      Iterator iter = ((IRdOrderInquiryList) cartBean).getOILHeaderIterator();
      IAccOILHeader oldHeader = (IAccOILHeader) iter.next();
      Iterator oilPaymentIter;
      
      iter = orderCartBean.getOILHeaderIterator();
      IAccOILHeader newHeader = (IAccOILHeader) iter.next();
      oilPaymentIter = oldHeader.getOILPaymentIterator();
      
      OILPaymentBean oilPaymentBean, newPaymentBean;
      // For each payment on the old header a fresh payment bean is added to the new header
      // carrying only the CV number.
      while(oilPaymentIter.hasNext()){
          oilPaymentBean = (OILPaymentBean)oilPaymentIter.next();
          newPaymentBean = (OILPaymentBean)OMWrapper.getObject(OILPaymentBean.class);
          newPaymentBean.setCVNumber(oilPaymentBean.getCVNumber());
          newHeader.addOILPayment(newPaymentBean);
      }
      
      // From here cartBean is the OrderBean, so getAllLineItemBeans returns order lines, yet
      // isPlacedOrder() stays false until the cart status is set to ORDERED below.
      cartBean = orderCartBean;
      
      final OrderBean storefrontOrderBean = (OrderBean) cartBean;

      // first, fill out the cart with prices as per current pricing rules.
      //
      fillCartWithPrices();

      // validate the order. Rules may be applied to ensure
      // that the order can be placed.
      //
      validateOrder();

      // Copies the freshly computed prices into the persistent order fields for every line, plus
      // cart discount and discount flag.
      savePrices();

      // Totals are computed after savePrices so they use the copied prices.
      setOrderTaxShoppingTotal();

      final Long lUserKey = CommerceUtils.getCurrentUserKey();

      // set orderDate
      //
      storefrontOrderBean.setOrderDate(new Timestamp((new Date()).getTime()));

      // The owner's first and last names are looked up through the user manager and written onto
      // the first header.
      final IUserMgrAPI userMgrAPI =
          (IUserMgrAPI)OMWrapper.getObjectByName(IUserMgrAPI.class.getName());
      final IAccUserContactHelper userHelper =
          userMgrAPI.getUserContactHelper(storefrontOrderBean.getOwnedBy());
      final IRdUserContact user = userHelper.getDataBean(); 
      final String szFirstName = user.getFirstName(); 
      final String szLastName =  user.getLastName();
      
      final OILHeaderBean sohBean = storefrontOrderBean.getOILHeaderBean(0);
      sohBean.setFirstName(szFirstName);
      sohBean.setLastName(szLastName);
      
      // Records the current user as the last updater of the order.
      storefrontOrderBean.setUpdatedBy(lUserKey);

      // set orderNumber
      final int iCartKey = ((OrderBean) cartBean).getShoppingCartKey().intValue();
      // The cart key is narrowed to int with intValue() before the generator turns it into the
      // order number, so only keys within int range pass through unchanged.
      final OrderNumberGenerator ong =
          (OrderNumberGenerator) OMWrapper.getObjectByName(
              "com.selnolia.apps.orderMgmt.orders.bizAPI.OrderNumberGenerator");
      final String szOrderKey = ong.getOrderNumberFromCartKey(iCartKey);

      storefrontOrderBean.setOrderNumber(szOrderKey);
      // From this point isPlacedOrder() is true, which setOrderStatus below needs in order to take
      // effect.
      storefrontOrderBean.setCartStatusCode(ICartStatusConstants.ORDERED);

      // authorize the order amount
      //
      final IOrderPaymentHelper oph = (IOrderPaymentHelper) OMWrapper.getObjectByName(
          "com.selnolia.api.appservices.payment.IOrderPaymentHelper");
      // Authorizes before the status is set and before save(); if it throws an ICCException,
      // place() stops and nothing is saved here.
      oph.performAuthorization(orderCartBean, true, lUserKey);

      // Set the initial state of the order and lines
      //
      setOrderStatus(StorefrontAPI.getFactory().getStorefrontOrderStateMachine().getStartStateForOrder());
      // The place action is evaluated against the start state set just above, moving header and
      // line states together.
      setHeaderAndLineStates(IStorefrontOrderStateMachineConstants.CUSTOMER_PLACE_ORDER_ACTION);

      // The inherited save() stores the order before discounts are copied, so the copy works on a
      // persisted order.
      save();
    
      // copy the discounting information from pricing to order discounting information
      //
      final boolean saveCartLevelDiscounts = true;
      final boolean saveLineLevelDiscounts = true;
      final boolean saveErrors = false;
      // Cart-level and line-level pricing discounts are copied into the order's discount records;
      // pricing errors are not copied.
      copyPricingDiscountsToOrderDiscounts(saveCartLevelDiscounts, saveLineLevelDiscounts, saveErrors);
    
    // the order has already been saved
    setDirty(false);
    
    // send place order mail
    //
    StorefrontOrderEmail.sendPlaceOrderMailToCustomer(this);

    // Both place-order mails are sent after the order is saved and marked clean.
    StorefrontOrderEmail.sendPlaceOrderMailToAdmin(this);

    // With line history enabled, lines still flagged dirty get history copies under the place
    // comment.
    writeHistory(rb.getString("ORDER_HISTORY_STOREFRONT_ORDER_PLACE"));
    } catch (ICCException e) {
      throw new StorefrontOrderAPIException(e);
    }
  }

  /**
   * Runs the checks in a fixed order and throws the message of the first one that fails: no lines,
   * header fields, line fields, invalid products, invalid prices, then invalid or expired
   * configurations. Header and line field failures share one message key.
   */
  protected void validateOrder()
      throws StorefrontOrderAPIException, InquiryListAPIException {
    if (getLineItemCount() <= 0) {
      throw new StorefrontOrderAPIException(rb.getString(
          "CMGT_E_PLACE_ORDER_ZERO_ITEMS"));
    }

    if (!validateHeaderFields()) {
      throw new StorefrontOrderAPIException(rb.getString(
          "CMGT_E_PLACE_ORDER_INCOMPLETE_HEADER_INFORMATION"));
    }

    if (!validateLineHeaderFields()) {
      throw new StorefrontOrderAPIException(rb.getString(
          "CMGT_E_PLACE_ORDER_INCOMPLETE_HEADER_INFORMATION"));
    }
    
    // Configuration validation is on unless the preference is present and equals "false" ignoring
    // case; a missing or other value keeps it on.
    boolean validateConfiguration = true;
    final String validateConfigurationRule =
    	LegacyPreferences.getProperty("BusinessRule.Quotes.enableConfigurationValidationDuringOrderPlacement");
    if (validateConfigurationRule != null && validateConfigurationRule.equalsIgnoreCase("false")) {
        validateConfiguration = false;
    }


    // verifyLineItems signals trouble by returning true, so a true result throws
    // CMGT_E_PLACE_ORDER_INVALID_PRODUCTS.
    if (verifyLineItems(validateConfiguration)) {
      throw new StorefrontOrderAPIException(rb.getString(
          "CMGT_E_PLACE_ORDER_INVALID_PRODUCTS"));
    }


    if (!validatePrices()) {
      throw new StorefrontOrderAPIException(rb.getString(
          "CMGT_E_PLACE_ORDER_INVALID_PRICES"));
    }

    if (containsInvalidOrExpiredConfiguration()) {
      throw new StorefrontOrderAPIException(rb.getString(
          "CMGT_E_PLACE_ORDER_CONTAINS_INVALID_CONFIGURATIONS"));
    }
  }

  /**
   * Tax and shipping are both calculated from the pre-tax total, and the amount is their sum.
   * Example: total 100.00, tax 8.00, shipping 5.00 gives a total amount of 113.00. Requires
   * cartBean to be an OrderBean.
   */
  protected void setOrderTaxShoppingTotal()
      throws ICCException {
    final OrderBean storefrontOrderBean = (OrderBean) cartBean;
    
    // Calculate the new taxes and charges.
    
    final BigDecimal bdTotal = getTotal();
    storefrontOrderBean.setTotalValue(bdTotal);
    
    final BigDecimal bdTax = calculateTax(bdTotal, true);
    storefrontOrderBean.setTax(bdTax);

    final BigDecimal bdShipping = calculateShipping(bdTotal);
    storefrontOrderBean.setShippingCharges(bdShipping);

    storefrontOrderBean.setTotalAmount(bdTotal.add(bdTax).add(bdShipping));
  }

  // re-set the order status to in process
  //
  public void resetOrderToInProcess()
      throws StorefrontOrderAPIException {
    try {
      if (isDirty()) {refresh();}

      // Refreshes away unsaved edits, as reject and ship do, before moving the order back to
      // in-process.
      performActionTransient(IStorefrontOrderStateMachineConstants.ADMIN_IN_PROCESS_ORDER_ACTION);

      final boolean resetToZero = true;
      // Zeroes shipped quantities, so an order sent back to in-process after shipping reports
      // nothing shipped.
      setShippedQuantities(resetToZero);

      storefrontOrderSave();

      StorefrontOrderEmail.sendOrderUpdateMailToCustomer(this);

      StorefrontOrderEmail.sendOrderUpdateMailToAdmin(this);

      writeHistory(rb.getString("ORDER_HISTORY_STOREFRONT_ORDER_RESET_INPROCESS"));
    } catch (Exception e) {
      throw new StorefrontOrderAPIException(e);
    }
  }
  

  public void acceptChangeRequest()
      throws StorefrontOrderAPIException {
    try {

      // No refresh happens here, so any unsaved in-memory edits are persisted together with the
      // transition.
      performActionTransient(IStorefrontOrderStateMachineConstants.ADMIN_ACCEPT_CHANGE_REQUEST_ORDER_ACTION);

      storefrontOrderSave();

      StorefrontOrderEmail.sendOrderUpdateMailToCustomer(this);

      StorefrontOrderEmail.sendOrderUpdateMailToAdmin(this);

      writeHistory(rb.getString("ORDER_HISTORY_STOREFRONT_ORDER_ACCEPT_CHANGE"));
    } catch (Exception e) {
      throw new StorefrontOrderAPIException(e);
    }
  }

  public void putOnHold()
      throws StorefrontOrderAPIException {
    try {

      // Like acceptChangeRequest, skips the refresh and leaves shipped quantities and payment
      // untouched.
      performActionTransient(IStorefrontOrderStateMachineConstants.ADMIN_PUT_ON_HOLD_ORDER_ACTION);

      storefrontOrderSave();

      StorefrontOrderEmail.sendOrderUpdateMailToCustomer(this);

      StorefrontOrderEmail.sendOrderUpdateMailToAdmin(this);

      writeHistory(rb.getString("ORDER_HISTORY_STOREFRONT_ORDER_PUT_ONHOLD"));
    } catch (Exception e) {
      throw new StorefrontOrderAPIException(e);
    }
  }

  public void removeHold()
      throws StorefrontOrderAPIException {
    try {
      // Same sequence as putOnHold with the remove-hold action and its own history text.
      performActionTransient(
        IStorefrontOrderStateMachineConstants.ADMIN_REMOVE_HOLD_ORDER_ACTION);

      storefrontOrderSave();

      StorefrontOrderEmail.sendOrderUpdateMailToCustomer(this);

      StorefrontOrderEmail.sendOrderUpdateMailToAdmin(this);

      writeHistory(rb.getString("ORDER_HISTORY_STOREFRONT_ORDER_REMOVE_ONHOLD"));

    } catch (Exception e) {
      throw new StorefrontOrderAPIException(e);
    }
  }

  /** Sets the mandatory cart fields and, when given, the transfer date.
   */
  protected void setMandatoryCartFields(final String name, final Long currencyCode, final Long customerType,
                                final Timestamp transferDate, final Long createdBy, final Long ownedBy)
      throws ICCException {
    // The superclass sets name, currency, customer type, creator and owner; the transfer date is
    // applied only when given, and setDateTransferred saves immediately.
    super.setMandatoryCartFields(name, currencyCode, customerType, createdBy, ownedBy);
    if (transferDate != null) {
      setDateTransferred(transferDate);
    }
  }

  protected void savePricesForNewLines()
      throws StorefrontOrderAPIException {
    // The auxiliary-price preference defaults to false and is read on every call, so a change
    // takes effect without reloading the order.
    final boolean enableAuxPrice = LegacyPreferences.getBoolean(
          "BusinessRule.C3_Pricing.enableAuxPrice", false);

    try {   
    	// Carts are left alone; only placed orders have order list prices to fill.
    	if (!isPlacedOrder()) {return;}

      final ListIterator iter = getAllLineItemBeans();
      while (iter.hasNext()) {
        final OrderLineItemBean line = (OrderLineItemBean) iter.next();

        BigDecimal bdOrderListPrice = line.getOrderListPrice();

        // A null order list price marks a line added since placement; lines that already have one
        // are skipped.
        if (bdOrderListPrice == null) {
          final StorefrontOrderLineItem oli = (StorefrontOrderLineItem) OMWrapper.getObject(StorefrontOrderLineItem.class, this, line); 
          // External products and lines with a saved price take the saved list price; other lines
          // take the current list price.
          if (oli.isExternalProduct() || oli.isPriceSaved()) {
            line.setOrderListPrice(line.getSavedListPrice());
            if (enableAuxPrice) {
                  copyLineItemAuxPrices(line.getOrderLineItemAuxOrderListPriceIterator(),
                                                 OrderLineItemAuxOrderListPriceBean.class,
                                                 line.getLineItemAuxSavedListPriceIterator(), false);
            }
          } else { 
             line.setOrderListPrice(line.getListPrice());
             if (enableAuxPrice) {
                  copyLineItemAuxPrices(line.getOrderLineItemAuxOrderListPriceIterator(),
                                                 OrderLineItemAuxOrderListPriceBean.class,
                                                 line.getLineItemAuxListPriceIterator(), false);
             }
          }
          // The base price comes from the transient value computed by pricing.
          line.setBasePrice(line.getBasePriceTransient());
          if (enableAuxPrice) {
             copyLineItemAuxPrices(line.getOrderInquiryListLineItemAuxBasePriceIterator(),
                                           OrderInquiryListLineItemAuxBasePriceBean.class,
                                           line.getLineItemAuxBasePriceTransientIterator(), false);
          }    
        }
      }
    } catch (ICCException e) {
      throw new StorefrontOrderAPIException(e);
    }
  }

  /**
   * Unlike savePricesForNewLines, overwrites the order list price and base price of every line
   * with no null check, then copies the transient cart discount and discount flag into their
   * persistent fields. Example: a price-saved line with list price 20 and saved list price 18 gets
   * an order list price of 18.
   */
  protected void savePrices()
      throws StorefrontOrderAPIException {
    final boolean enableAuxPrice = LegacyPreferences.getBoolean(
          "BusinessRule.C3_Pricing.enableAuxPrice", false);
    try {
      final OrderBean storefrontOrderBean = (OrderBean) cartBean;

      final ListIterator iter = storefrontOrderBean.getOrderLineItemIterator();
      while (iter.hasNext()) {
        final OrderLineItemBean line = (OrderLineItemBean) iter.next();

        final StorefrontOrderLineItem oli = (StorefrontOrderLineItem) OMWrapper.getObject(StorefrontOrderLineItem.class, this, line); 
        if (oli.isExternalProduct() || oli.isPriceSaved()) {
            line.setOrderListPrice(line.getSavedListPrice());
            if (enableAuxPrice) {
                copyLineItemAuxPrices(line.getOrderLineItemAuxOrderListPriceIterator(),
                                               OrderLineItemAuxOrderListPriceBean.class,
                                               line.getLineItemAuxSavedListPriceIterator(), false);
            }
        } else { 
           line.setOrderListPrice(line.getListPrice());
           if (enableAuxPrice) {
                copyLineItemAuxPrices(line.getOrderLineItemAuxOrderListPriceIterator(),
                                               OrderLineItemAuxOrderListPriceBean.class,
                                               line.getLineItemAuxListPriceIterator(), false);
           }
        }
        line.setBasePrice(line.getBasePriceTransient());

        if (enableAuxPrice) {
          copyLineItemAuxPrices(line.getOrderInquiryListLineItemAuxBasePriceIterator(),
                                           OrderInquiryListLineItemAuxBasePriceBean.class,
                                           line.getLineItemAuxBasePriceTransientIterator(), false);
        }
      }
      storefrontOrderBean.setCartTotalDiscount(
        storefrontOrderBean.getCartTotalDiscountTransient());
      storefrontOrderBean.setDiscountAppliedFlag(
        storefrontOrderBean.getDiscountAppliedFlagTransient());
    } catch (ICCException e) {
      throw new StorefrontOrderAPIException(e);
    }
  }
  /**
   * Creates the new storefront order through the factory and stamps the current time as its
   * transfer date.
   */
  protected ShoppingCart getNewCart(final String szName, final Long lCurrencyCode,
                                    final Long lCustomerType)    
      throws InquiryListAPIException {
    return ((StorefrontOrder)
        StorefrontAPI.getFactory().createNewStorefrontOrder(szName, lCurrencyCode, lCustomerType,
                                         new Timestamp(System.currentTimeMillis())));
  }


  // returns a new line bean that matches whether the order has been placed
  //
  protected LineItemBean getNewLineItemBean()
      throws ICCException {
    // The bean class follows the placed status so new lines match the header's bean type.
    if (isPlacedOrder()) {
      return (OrderLineItemBean) OMWrapper.getObjectByName(OrderLineItemBean.class.getName());
    }
    return (OrderInquiryListLineItemBean) OMWrapper.getObjectByName(OrderInquiryListLineItemBean.class.getName());
  }
  

  /* Looks up the mapped SKU of every line for the seller of the storefront.
   */
  public void fillCartWithSKUMappings()
      throws StorefrontOrderAPIException {
    try {
      final int noLines = getLineItemCount();
      final SKUMapElement[] skuMapElems = new SKUMapElement[noLines];
      ListIterator iter = getAllLineItemBeans();
      int i = 0;
      while (iter.hasNext()) {
        final LineItemBean lineItem = (LineItemBean) iter.next();
        final String szSKU = lineItem.getSKU();
        String szSKUAuthority = lineItem.getBuyerSKUAuthority();
        if (szSKUAuthority == null) {
          szSKUAuthority = LegacyPreferences.getString("Hosting.ManufacturerName");
        }
        final SKUMapElement skuMapElem = new SKUMapElement(szSKU, szSKUAuthority);
        skuMapElems[i] = skuMapElem;
        i++;
      }
      
      final OrderInquiryListBean storefrontOrderBean = (OrderInquiryListBean) cartBean;
      final Long lSellerKey = storefrontOrderBean.getStorefrontKey();
      SKUMappingAPI.find(skuMapElems, lSellerKey);

      iter = getAllLineItemBeans();
      i = 0;
      while (iter.hasNext()) {
        final OrderInquiryListLineItemBean lineItem =
            (OrderInquiryListLineItemBean) iter.next();
        lineItem.setMappedSKU(skuMapElems[i].getMappedSKU());
        i++;
      }
    } catch (Exception e) {
      throw new StorefrontOrderAPIException(e);
    }
  }


  /**
   * On ICCException the message is logged at info level and null is returned instead of an
   * iterator.
   */
  protected ShoppingCartLineItemIterator getShoppingCartLineItemIterator(final ListIterator beanIterator) {

    try {
      return (StorefrontOrderLineItemIterator) OMWrapper.getObject(StorefrontOrderLineItemIterator.class, this,
          beanIterator);
    } catch  (ICCException e) {log.info(e.getMessage()); return null;}
  }
  
  /**
   * Chooses the line bean cast by placed status; on ICCException it logs at info level and returns
   * null.
   */
  public IInquiryListLineItem getLineItem(final LineItemBean li) throws InquiryListAPIException {
      
    try {      
      if (isPlacedOrder()) {
          final OrderLineItemBean lineBean = (OrderLineItemBean) li;
          return (StorefrontOrderLineItem) OMWrapper.getObject(StorefrontOrderLineItem.class, this,
                                                                          lineBean);
      } else {
          final OrderInquiryListLineItemBean lineBean = (OrderInquiryListLineItemBean) li;         
          return (StorefrontOrderLineItem) OMWrapper.getObject(StorefrontOrderLineItem.class, this,
                                                                   lineBean);
      }
    } catch  (ICCException e) {log.info(e.getMessage()); return null;}
  }

  /**
   * Returns null when there is no bean, and picks order or cart lines by the bean's class, not by
   * its status code, which matters in place() after the swap.
   */
  protected ListIterator getAllLineItemBeans()
      throws StorefrontOrderAPIException {
    if (cartBean == null) {
      return null;
    }

    if (cartBean instanceof OrderBean) {
      final OrderBean orderBean = (OrderBean) cartBean;
      return orderBean.getOrderLineItemIterator();
    }
    
    final OrderInquiryListBean orderBean = (OrderInquiryListBean) cartBean;
    return orderBean.getOrderInquiryListLineItemIterator();    
  }

  /**
   * Reads the per-line price array after the superclass extracts its own change parameters; with
   * null parameters newPrices keeps its previous value.
   */
  protected void extractChangeParameters(final Hashtable params) {
    super.extractChangeParameters(params);

    if (params == null) {
      return;
    }
    
    newPrices = (BigDecimal []) params.get("prices");
  }
  
  /**
   * Adds the price at position noLine to the superclass parameters. An index past the end of
   * newPrices raises an exception that is caught and returns null, dropping the superclass
   * parameters too; with two prices, noLine 2 gives null.
   */
  protected Hashtable getChangeLineItemParameters(final int noLine) {
    Hashtable lineParam = super.getChangeLineItemParameters(noLine);
    
    if (newPrices == null) {
        return lineParam;
    }
    
    if (lineParam == null) {
       lineParam = new Hashtable();
    }

    try {
      lineParam.put("price", newPrices[noLine]);
      return lineParam;
    } catch (Exception e) {
      return null;
    }
  }
  
  /**
   * Adds the SKU authority at position noLine; there is no catch here, so an index past the end of
   * skuAuthorities throws.
   */
  protected Hashtable getLineItemParameters(final int noLine) {
    Hashtable lineParam = super.getLineItemParameters(noLine);
    
    if (skuAuthorities == null) {return lineParam;}
    
    if (lineParam == null) {
      lineParam = new Hashtable();
    }
    lineParam.put("skuAuthority", skuAuthorities[noLine]);
    return lineParam;
  }
  
  /*
    Adds the line through the base class and sets its buyer SKU authority.
    */
  public IInquiryListLineItem addLineItem(final Hashtable params)
     throws InquiryListAPIException {
    // The base class creates the line, then the authority from "skuAuthority" (possibly null) is
    // stored on its bean; ICCException is turned into CMGT_E_COULD_NOT_ADD_LINE_ITEM while
    // InquiryListAPIException passes through.
    try { 
        final IInquiryListLineItem lineItem = super.addLineItem(params);
        if (lineItem != null && lineItem.getDataBean() != null) {
            final String skuAuthority = (String)params.get("skuAuthority");
            final OrderInquiryListLineItemBean liBean = (OrderInquiryListLineItemBean)lineItem.getDataBean();
            liBean.setBuyerSKUAuthority(skuAuthority);
        }
        return lineItem;
    } catch(InquiryListAPIException e) {
        throw e;
    } catch(ICCException e) {
        throw new InquiryListAPIException(rbCommerceBizAPI.getString("CMGT_E_COULD_NOT_ADD_LINE_ITEM"));
    }
  }
  
  public IInquiryListLineItem[] changeLineItemFields(final Long lineKey, final Hashtable changeParams)
  throws InquiryListAPIException {
    // The superclass change is applied before the null check below, so the null-parameter error is
    // raised after it runs.
    final IInquiryListLineItem[] updatedLines1 = super.changeLineItemFields(lineKey, changeParams);
    
    if (changeParams == null) {
      final String error = CommerceBundle.getString("CMGT_E_COULD_NOT_MODIFY_LINE_ITEM");
      final InquiryListAPIException ex = new InquiryListAPIException(error);
      ex.setError("CMGT_E_LINE_NOT_MODIFIABLE");
      throw ex;
    }
    
    final BigDecimal newPrice = (BigDecimal)changeParams.get("price");

    // Without a "price" entry only the lines changed by the superclass are returned.
    if (newPrice == null) {
        return updatedLines1;
    }

    final IInquiryListLineItem[] updatedLines2 = changePrice(lineKey, newPrice);

    // Merges both result arrays, adding lines from the price change only when not already present
    // by equals(); example: superclass [A] and price change [A] return [A].
    final ArrayList arrayListUpdatedLines = new ArrayList();
    for (int i =0; i < updatedLines1.length; i++) {
      arrayListUpdatedLines.add(updatedLines1[i]);
    }

    for (int i =0; i < updatedLines2.length; i++) {
        if (!arrayListUpdatedLines.contains(updatedLines2[i])) {
            arrayListUpdatedLines.add(updatedLines2[i]);
        }
    }
    return (IInquiryListLineItem[]) arrayListUpdatedLines.toArray(new IInquiryListLineItem[arrayListUpdatedLines.size()]);
  }
  
  protected void extractInputParameters(final Hashtable params) {
    super.extractInputParameters(params);

    if (params == null) {
      return;
    }

    skuAuthorities = (String[]) params.get("skuAuthorities");
  }

  public IInquiryListLineItem[] changePrice(final Long lineKey, final BigDecimal newListPrice)
  throws InquiryListAPIException { 

  // A missing bean fails with CMGT_E_MISSING_CART_BEAN before any lookup.
  if (cartBean == null) {
    throw new InquiryListAPIException(rbCommerceBizAPI.getString(
        "CMGT_E_MISSING_CART_BEAN"));
  }

  // get the line item bean that is to be modified
  final OrderLineItemBean lineItem = (OrderLineItemBean) getLineItemBean(lineKey);

  //local variable
  BigDecimal lOrigPrice = null;
  // rc is never read in this method.
  boolean rc = false;

  // round to constant precision for list price
  BigDecimal tempNewListPrice = CommerceUtils.roundDecimalToListPricePrecision(newListPrice);
  
  IInquiryListLineItem[] updatedLines = null;

  if (lineItem != null) {
    lOrigPrice = lineItem.getOrderListPrice();
    // compareTo ignores scale, so 10.0 and 10.00 count as equal and produce no change; a null
    // original price always counts as a change.
    if (lOrigPrice == null || (lOrigPrice.compareTo(tempNewListPrice) != 0)) {
      try {
            lineItem.setOrderListPrice(tempNewListPrice);
            // Marks the order dirty so changeOrder accepts the new price as a pending change.
            setDirty(true);
            
            updatedLines = new IInquiryListLineItem[1];
            updatedLines[0] = getLineItem(lineKey);
            return updatedLines;
        } catch (ICCException e) {
            throw new InquiryListAPIException(CommerceBundle
            .getString("CMGT_E_COULD_NOT_MODIFY_LINE_ITEM"), e);
        }
      } 
    }
    // If there was no modification, there are no updates to line items
    updatedLines = new IInquiryListLineItem[0];
    // An unknown line key or an unchanged price both return an empty array rather than null.
    return updatedLines;
  }
  protected ShoppingCartRead getCart(final Long cartKey)
      throws InquiryListAPIException {
    // Uses factory type 110, the same value getInquiryListType returns, and casts the result to
    // StorefrontOrder.
    return (StorefrontOrder)
        CommerceAPI.getFactory(110).getInquiryList(cartKey, false);
  }

  /**
   * Persists the bean and clears the dirty flag; any ICCException becomes a
   * StorefrontOrderAPIException with CMGT_E_CART_SAVE. Declared final so every action method saves
   * the same way.
   */
  protected final void storefrontOrderSave() throws StorefrontOrderAPIException {
    try {
        cartBean.persist();
        setDirty(false);
    } catch (ICCException e) {
      final String error = rbCommerceBizAPI.getString("CMGT_E_CART_SAVE");
      throw new StorefrontOrderAPIException(error, e);
    }
  }
  
    /**
     * Placed orders report the persisted discount, carts the transient one from pricing; a null
     * value becomes zero rather than null.
     */
    public BigDecimal getCartTotalDiscount()
        throws InquiryListAPIException {
        BigDecimal totalDiscount = null;
        if (isPlacedOrder()) {
            totalDiscount = cartBean.getCartTotalDiscount();
        } else {
            totalDiscount = cartBean.getCartTotalDiscountTransient();
        }
        if (totalDiscount == null) {
            totalDiscount = new BigDecimal(0);    
        }
        return totalDiscount;
    }

    public boolean isDiscounted() {
        // A placed order uses the persisted discount flag
        //
        if (isPlacedOrder()) {
            // A placed order's discount state is fixed at placement, so the persisted flag is used
            // instead of live pricing.
            return super.getPersistentDiscountFlag();
        } else {
            return super.isDiscounted();
        }
    }

    /** 
     *  Prints the StorefrontOrder to the supplied PrintWriter object
     *
     *  @param pw a PrintWriter object to write to
     *  @exception InquiryListAPIException error occured writing this storefrontOrder
     */
    public void print(PrintWriter pw) throws InquiryListAPIException {
        // For placed orders the order number is printed first, followed by a blank line, before
        // the superclass output.
        if (isPlacedOrder()) {
            pw.print(rb.getString("CMGT_ORDER_NUMBER"));
            String orderNumber = ((OrderBean)cartBean).getOrderNumber();
            pw.println(orderNumber);
            pw.println();
        }
        super.print(pw);
    }

  /**
   * Stores the URL and saves at once; any failure, including the cast to OrderInquiryListBean,
   * becomes a StorefrontOrderAPIException.
   */
  public void setAckURL(final String url)
      throws StorefrontOrderAPIException {
    try {
      final OrderInquiryListBean storefrontOrderBean = (OrderInquiryListBean) cartBean;

      storefrontOrderBean.setAckUrl(url);
      save();
    } catch (Exception e) {
      throw new StorefrontOrderAPIException(e);
    }
  }

  /**
   * Returns whatever URL the bean holds, possibly null.
   */
  public String getAckURL() {
    final OrderInquiryListBean storefrontOrderBean = (OrderInquiryListBean) cartBean;

    return (storefrontOrderBean.getAckUrl());
  }
  

  /**
   * Saves immediately after setting the date, so calling it from a constructor also stores the
   * cart.
   */
  public void setDateTransferred(final Timestamp dateTransferred)
      throws StorefrontOrderAPIException {
    try {
      final OrderInquiryListBean storefrontOrderBean = (OrderInquiryListBean) cartBean;

      storefrontOrderBean.setDateTransferred(dateTransferred);
      save();
    } catch (Exception e) {
      throw new StorefrontOrderAPIException(e);
    }
  }

  public Timestamp getDateTransferred() {
    final OrderInquiryListBean storefrontOrderBean = (OrderInquiryListBean) cartBean;
    return (storefrontOrderBean.getDateTransferred());
  }
  

  /**
   * Matches the factory type passed in getCart, so loaded instances report this same type.
   */
  public int getInquiryListType() {
    return 110;
  }

  /**
   * Skips lines whose parent exists and is not configurable-not-PCP, and lines that are neither
   * product nor external product. Each remaining line is marked dirty, gets a shipped quantity of
   * zero or its full ordered quantity, and has its serializable flag set to false.
   */
  protected void setShippedQuantities(final boolean resetToZero)
      throws StorefrontOrderAPIException {
    try {
      final ListIterator iter = getAllLineItems();
      int i = 0;
      while (iter.hasNext()) {
        final StorefrontOrderLineItem line = (StorefrontOrderLineItem) iter.next();
    
          final StorefrontOrderLineItem parentLine = (StorefrontOrderLineItem) line.getParentLine();

          if ((parentLine != null && !parentLine.isConfigurableNotPCP()) || 
               (!line.isProduct() && !line.isExternalProduct())) {
              continue;
          }
  
          final OrderLineItemBean lineBean =
                  (OrderLineItemBean) line.getDataBean();
  
          // Marking the line dirty lets writeHistory and isDirty see the shipped-quantity change.
          line.setDirty(true);
          if (resetToZero) {
            lineBean.setQuantityShipped(new Long(0));
          } else {
            lineBean.setQuantityShipped(lineBean.getQuantity());
          }
          lineBean.setSerializableFlag(Boolean.FALSE);
      }
    } catch (Exception e) {
      throw new StorefrontOrderAPIException(e);
    }
  }

  /**
   * Each major product line asks the state machine for its result state under this action; null
   * means unchanged. Changed lines get the new status, are marked dirty and push the state to
   * their minor lines. The order's result comes from the state machine, and when it is the rollup
   * placeholder it is derived from the collected line states instead. Example: lines moving to X
   * and staying at Y roll up over [X, Y].
   */
  protected void setHeaderAndLineStates(final Long action) throws StorefrontOrderAPIException {
    try {
        final Long lOrderStatus = getOrderStatus();

        final IStorefrontOrderStateMachine stateMc =
            StorefrontAPI.getFactory().getStorefrontOrderStateMachine();

        Long lLineStatus;
        final Vector vecLineStates = new Vector();

        final ListIterator iter = getMajorProductLineItems();
        int i = 0;
        while (iter.hasNext()) {
          final StorefrontOrderLineItem line = (StorefrontOrderLineItem) iter.next();
            
          final OrderLineItemBean lineBean =
              (OrderLineItemBean) line.getDataBean();
        
          lLineStatus = lineBean.getOrderLineStatus();

          final Long lLineResultStatus =
              stateMc.getResultStateForLine(lOrderStatus, lLineStatus, action);

          // line state has been changed
          if (lLineResultStatus != null) {
            lineBean.setOrderLineStatus(lLineResultStatus);
            line.setDirty(true);
            vecLineStates.add(lLineResultStatus);
            
            line.propagateStateToMinorLines(lLineResultStatus);
          } else {
            // Unchanged lines still contribute their current state, so the rollup sees every major
            // line.
            vecLineStates.add(lLineStatus);
          }
          i++;
        }

        // i counts the lines added to the vector, so the array is sized exactly.
        final Long[] lineStates = (Long[]) vecLineStates.toArray(new Long[i]);

        Long lOrderResultStatus = stateMc.getResultStateForOrder(lOrderStatus, action);
        if (lOrderResultStatus != null &&
            lOrderResultStatus.equals(IStorefrontOrderStateMachineConstants.ROLLUP_PLACE_HOLDER_ORDER_STATE)) {
          lOrderResultStatus = stateMc.getRolledUpResultStateForOrder(lineStates);
        }

        // A null order result leaves the order status as it is.
        if (lOrderResultStatus != null) {
          setOrderStatus(lOrderResultStatus);
        }
    } catch (Exception e) {
        throw new StorefrontOrderAPIException(e);
    }
  }
  
  
  /**
   * Rolls the order status up from the current major line states without applying any action,
   * reading each state through the line object rather than its bean.
   */
  void rollupOrderStateFromLineStates() throws StorefrontOrderAPIException {
    try {
        final IStorefrontOrderStateMachine stateMc =
            StorefrontAPI.getFactory().getStorefrontOrderStateMachine();

        Long lLineStatus;
        final Vector vecLineStates = new Vector();

        final ListIterator iter = getMajorProductLineItems();
        int i = 0;
        while (iter.hasNext()) {
          final StorefrontOrderLineItem line = (StorefrontOrderLineItem) iter.next();
            
          lLineStatus = line.getLineStatus();
          vecLineStates.add(lLineStatus);
          i++;
        }

        final Long[] lineStates = (Long[]) vecLineStates.toArray(new Long[i]);

        final Long lOrderResultStatus = stateMc.getRolledUpResultStateForOrder(lineStates);

        if (lOrderResultStatus != null) {
          setOrderStatus(lOrderResultStatus);
        }
    } catch (Exception e) {
        throw new StorefrontOrderAPIException(e);
    }
  }

  /**
   * True if the header reports dirty or any line bean's dirty flag is true; an exception during
   * the scan is logged at info level and the order is reported clean.
   */
  public boolean isDirty() {
    try {
      if (super.isDirty()) {return true;}

      final ListIterator iter = getAllLineItems();
      while (iter.hasNext()) {
        final StorefrontOrderLineItem line = (StorefrontOrderLineItem) iter.next();

        final Boolean dirty = line.getDataBean().getDirty();
        if ((dirty != null) && dirty.booleanValue()) {return true;}
      }
    } catch (Exception e) {log.info(e.getMessage());}

    return false;
  }
  
  
  public void setOtherInfoOnLine(final LineItemBean newLineBean)
  throws InquiryListAPIException {
      // Intentionally adds no extra information to new lines.
      return;
  }
  
  // create a copy of each line that was modified by buyer (or seller)
  // and record it for each OrderLineItemBean that is modified and save it.
  //
  protected void writeHistory(final String comment)
  throws ICCException {
      
      // With history disabled the method returns before touching cartBean, so the OrderBean cast
      // below is reached only when history is on.
      if (!ENABLE_ORDER_LINE_HISTORY) {return;}

      // Walks the order lines by index and copies only those whose bean is flagged dirty; a null
      // flag counts as clean.
      final int lineCount = ((OrderBean) cartBean).getOrderLineItemCount();

      for (int i = 0; i < lineCount; i++) {
          final OrderLineItemBean olib = ((OrderBean) cartBean).getOrderLineItemBean(i);
          final Boolean isDirtyBoolean = olib.getDirty();

          // copy it for History
          if (isDirtyBoolean != null && isDirtyBoolean.booleanValue()) {
              copyLineForHistory(olib);
          }
      }
  }
  
  /**
   * Copies the line into a new history bean, prunes each copied ship-info child, clears the
   * configuration key, stamps the current user as updater and persists the copy on its own.
   */
  protected void copyLineForHistory(final OrderLineItemBean olib)
  throws ICCException {
      final OrderLineItemHistBean newBean = (OrderLineItemHistBean) OMWrapper.getObjectByName(OrderLineItemHistBean.class.getName());
      olib.copyBean(newBean);

      final int cnt1 = newBean.getOrderLineItemShipInfoCount();
      final Vector v1 = newBean.getOrderLineItemShipInfoVector();
      OrderLineItemShipInfoBean foo1;
      for (int i = 0; i < cnt1; i++) {
        foo1 = (OrderLineItemShipInfoBean)v1.elementAt(i);
        foo1.prune();
      }

      // The history copy carries no configuration key.
      newBean.setConfigurationKey(null);

      final Long userKey = CommerceUtils.getCurrentUserKey();
      newBean.setUpdatedBy(userKey);
      
      newBean.persist();        
    }
    
  public boolean ensureAllLinesBelongToAHeader() throws ICCException {
    return true;
  }

  /**
   * Releases the payment authorization for the order; an ICCException is logged as an error and
   * null is returned, so callers never see the failure.
   */
  protected ICreditCardResponse doAuthorizationReversal() {
    try {
      final IOrderPaymentHelper oph =
          (IOrderPaymentHelper) OMWrapper.getObjectByName("com.selnolia.api.appservices.payment.IOrderPaymentHelper");

      return oph.performAuthorizationReversal((IDataOrder) cartBean, CommerceUtils.getCurrentUserKey());
    } catch (ICCException e) {
      log.error("Error occurred during payment authorization reversal", e);
      return null;
    }
  }

    /**
     * Placed and unplaced orders alike skip the BOM comparison during validation.
     */
    public boolean getPerformBomCompareDuringValidation() {
        return false;
    }


}
