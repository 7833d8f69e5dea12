/*
 * Manages an order inquiry list: a cart bean whose line items are grouped under one header per
 * supplier, and each header holds addresses, payments and order fields. Constructors either
 * restore a list by key or build a new one through doInit, which sets the mandatory fields, adds a
 * header for the current seller, and then persists the list or only generates keys. Anonymous-type
 * sessions are tied to one list through the "AU_CartKey" session attribute. Headers are filled
 * from a user's and partner's profile and checked by validation methods, which record errors on a
 * presentation bean or throw when none is given. Totals, tax, shipping, euro conversion and
 * estimated delivery dates are all worked out from the same bean.
 */
package com.selnolia.apps.orderMgmt.oil.bizAPI;

import com.selnolia.api.apps.appUtils.BeanUtil;
import com.selnolia.api.apps.appUtils.flowContext.IFlowContext;
import com.selnolia.api.apps.appUtils.flowContext.IFlowManager;
import com.selnolia.api.apps.appUtils.util.LookupResult;
import com.selnolia.api.apps.commerce.CommerceException;
import com.selnolia.api.apps.commerce.CommerceUtils;
import com.selnolia.api.apps.commerce.ICartStatusConstants;
import com.selnolia.api.apps.commerce.ICommerceConstants;
import com.selnolia.api.apps.commerce.ICommerceSupplierPrice;
import com.selnolia.api.apps.commerce.IInquiryList;
import com.selnolia.api.apps.commerce.IInquiryListLineItem;
import com.selnolia.api.apps.commerce.IInquiryListLineItemIndices;
import com.selnolia.api.apps.commerce.IInquiryListPresentation;
import com.selnolia.api.apps.commerce.InquiryListAPIException;
import com.selnolia.api.apps.orderMgmt.oil.IOILShippingCosts;
import com.selnolia.api.apps.orderMgmt.oil.IOILTaxes;
import com.selnolia.api.apps.orderMgmt.oil.IOrderInquiryList;
import com.selnolia.api.apps.orderMgmt.oil.IOrderInquiryListLineItem;
import com.selnolia.api.apps.orderMgmt.oil.IOrderInquiryListPresentation;
import com.selnolia.api.apps.orderMgmt.oil.OILValidation;
import com.selnolia.api.apps.orderMgmt.oil.OrderInquiryListAPIException;
import com.selnolia.api.apps.pricingMgr.APIPriceListAttribute;
import com.selnolia.api.apps.pricingMgr.PricingAPIHelper;
import com.selnolia.api.apps.pricingMgr.PricingActionRecord;
import com.selnolia.api.apps.profileMgr.ProfileMgrException;
import com.selnolia.api.apps.profileMgr.partnerMgr.IPartnerMgrAPI;
import com.selnolia.api.apps.profileMgr.partnerMgr.IRdPartnerHelper;
import com.selnolia.api.apps.profileMgr.preferences.UserPreferencesAPI;
import com.selnolia.api.apps.profileMgr.userMgr.IAccUserContactHelper;
import com.selnolia.api.apps.profileMgr.userMgr.IRdUserContactHelper;
import com.selnolia.api.apps.profileMgr.userMgr.IUserMgrAPI;
import com.selnolia.api.appservices.availability.Address;
import com.selnolia.api.appservices.availability.IDeliveryDate;
import com.selnolia.api.appservices.availability.ShippingContext;
import com.selnolia.api.appservices.availability.ShippingDateDetail;
import com.selnolia.api.appservices.availability.ShippingLine;
import com.selnolia.api.appservices.availability.ShippingLineDate;
import com.selnolia.api.appservices.payment.IOrderPaymentHelper;
import com.selnolia.api.appservices.payment.giftCard.IGiftCardBalanceResponse;
import com.selnolia.api.appservices.payment.giftCard.IGiftCardPaymentHelper;
import com.selnolia.api.appservices.productService.IBizProduct;
import com.selnolia.api.appservices.productService.IPresProduct;
import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.dataservices.DataServicesException;
import com.selnolia.api.dataservices.DsQueryOperators;
import com.selnolia.api.dataservices.IDsQuery;
import com.selnolia.api.dataservices.QueryHelper;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.i18nbase.SelnoliaI18N;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.api.objmgr.ObjMgrException;
import com.selnolia.api.preferences.LegacyPreferences;
import com.selnolia.apps.commerce.bizAPI.ShoppingCart;
import com.selnolia.apps.commerce.bizAPI.ShoppingCartLineItemIterator;
import com.selnolia.apps.commerce.bizAPI.ShoppingCartRead;
import com.selnolia.appservices.availability.AvailabilityConstants;
import com.selnolia.bean.simple.CreditCardBillOrderAddressBean;
import com.selnolia.bean.simple.IAccOILHeader;
import com.selnolia.bean.simple.IAccOrderInquiryList;
import com.selnolia.bean.simple.IAccProduct;
import com.selnolia.bean.simple.IAccUserContact;
import com.selnolia.bean.simple.IDataCreditCardBillOrderAddress;
import com.selnolia.bean.simple.IRdAddress;
import com.selnolia.bean.simple.IRdCreditCardBillOrderAddress;
import com.selnolia.bean.simple.IRdLightWeightPartner;
import com.selnolia.bean.simple.IRdOILHeader;
import com.selnolia.bean.simple.IRdOILPayment;
import com.selnolia.bean.simple.IRdOrderAddress;
import com.selnolia.bean.simple.IRdShippingCosts;
import com.selnolia.bean.simple.IRdTaxes;
import com.selnolia.bean.simple.IRdUser;
import com.selnolia.bean.simple.IRdUserContact;
import com.selnolia.bean.simple.LightWeightCurrencyBean;
import com.selnolia.bean.simple.LightWeightPartnerBean;
import com.selnolia.bean.simple.LineItemBean;
import com.selnolia.bean.simple.OILHeaderBean;
import com.selnolia.bean.simple.OILPaymentBean;
import com.selnolia.bean.simple.OrderAddressBean;
import com.selnolia.bean.simple.OrderAddressListBean;
import com.selnolia.bean.simple.OrderDiscountLogBean;
import com.selnolia.bean.simple.OrderDiscountLogListBean;
import com.selnolia.bean.simple.OrderInquiryListBean;
import com.selnolia.bean.simple.OrderInquiryListLineItemBean;
import com.selnolia.bean.simple.OrderLineItemShipOrderAddressBean;
import com.selnolia.bean.simple.PickupOptionsBean;
import com.selnolia.bean.simple.ShipOrderAddressBean;
import com.selnolia.bean.simple.ShoppingCartBean;
import com.selnolia.dcm.authentication.User;
import com.selnolia.dcm.core.SelnoliaAppEnv;
import com.selnolia.dcm.core.SelnoliaSession;
import com.selnolia.dcm.hosting.IStorefrontContext;
import com.selnolia.dcm.hosting.StorefrontContext;
import com.selnolia.reference.apps.orderMgmt.oil.OILConstants;
import com.selnolia.reference.apps.orderMgmt.oil.bean.OrderInquiryListPresentationBean;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Implementation of the OrderInquiryList Interface.  It provides a
 * set of affordances for dealing with simple Selnolia database
 * beans.
 */
public class OrderInquiryList extends ShoppingCart implements IOrderInquiryList
{
  private static final Logger log = LogManager.getLogger(OrderInquiryList.class);

  /**
   * Prefix for the session attribute that holds one map of CV numbers per header. The header key
   * is appended to it, so each header gets its own attribute.
   */
  private static final String CV_NUMBER_SESSION_KEY_PREFIX = "CV_NUMBER_";

  /**
   * Contact helper of the user whose profile fills new headers. It is set by the username
   * constructor, by getUserContactHelper and by addNewHeader, and each of these only looks it up
   * while it is still null. Once set, it is reused for every later header of this instance.
   */
  protected IAccUserContactHelper userContactHelper = null;

  /**
   * Partner helper paired with userContactHelper. addNewHeader fills it from the contact's partner
   * key when it is still null, and it then supplies company names and the buyer side of payment
   * setup.
   */
  protected IRdPartnerHelper partnerHelper = null;

  /**
   * Source of the CMGT_ORDERS_* and CMGT_E_INVALID_TARGET_USER messages used by validation and by
   * the anonymous-session checks.
   */
  protected ResourceBundle ordersResBundle = SelnoliaI18N.getBundle("com.selnolia.reference.apps.orderMgmt.orders.OrdersResourceBundle");

  /**
   * When true, save() hands the list to OrderInquiryListFactory as a transient list and writes
   * nothing through the superclass. forceFullTransientSave writes regardless of this flag.
   */
  protected boolean m_transientMode = false;

  /**
   * Holds the restored header addresses:
   * OIL header key, list of order addresses.
   */

  protected java.util.HashMap supplierXOrderAddressMap = null;

  // objects required for tax and shipping rates.
  protected java.util.HashMap stateXTaxRateMap = null;
  protected java.util.HashMap stateXShippingCostMap = null;

  /**
   * Map from supplier key to shipping charge. calculateSupplierTotalBasicShipping looks it up with
   * supKey.toString(), and the totals cast its values to Double. While it is null, every shipping
   * total built from it is zero.
   */
  protected Map supplierXshippingCharge = null;

  /**
   * Initializes the InquiryList to be the one represented by the
   * specified key.  Retrieves the <code>
   * OrderInquiryListBean</code>.
   *
   * @param cartKey the unique identifier that identifies the
   * <code>OrderInquiryList</code>.
   * @exception OrderInquiryListAPIException throws an exception if
   * the InquiryList does not exist, does not have a valid key and
   * other unforeseen errors occur.
   */
  public OrderInquiryList(Long cartKey, Boolean boolFillWithPrices) throws OrderInquiryListAPIException
  {
    // A null Boolean counts as false, so the list is restored without running pricing unless
    // pricing is asked for explicitly.
    boolean bFillWithPrices = false;
    if(boolFillWithPrices != null)
    {
      bFillWithPrices = boolFillWithPrices.booleanValue();
    }
    // Runs the anonymous-session key check, restores the bean and then either prices the list or
    // only loads its lines and headers.
    init(cartKey, bFillWithPrices);
  }

  public OrderInquiryList(Long cartKey, boolean bFillWithPrices) throws OrderInquiryListAPIException
  {
    init(cartKey, bFillWithPrices);
  }

  public OrderInquiryList(Long cartKey) throws OrderInquiryListAPIException
  {
    // Restores without pricing, so no supplier is assigned to lines and no save is triggered.
    this(cartKey, false);
  }

  /**
   * Does the same work as the default InquiryList constructor, but
   * instead of automatically setting the buyer and supplier keys
   * (that is, making the target buyer the owner of the inquiry
   * list), this constructor ensures that the specified user is a
   * valid partner, and then sets that user as the target buyer.
   *
   * @param listName the name of the new
   * <code>OrderInquiryList</code>.
   * @param username the name of the user for whom the list is being created.
   * @exception OrderInquiryListAPIException thrown if an internal
   * error occurs.
   */
  public OrderInquiryList(String listName, String username) throws OrderInquiryListAPIException {
    // validUserProvided becomes true only when every lookup succeeds, the partner's commerce
    // category is 2 and its parent code is not a customer parent code. Any profile or ICC failure
    // during the lookups leaves it false, and the user is then rejected below instead of the error
    // being passed on.
    boolean validUserProvided = false;
    Long createdForKey = null;
    Long partnerKey = null;
    Long currencyCode = null;
    Long customerType = null;
    
    try {
      // A null username skips all the lookups, so it always ends in the invalid-target-user
      // exception.
      if(null != username) {
        IUserMgrAPI iUserMgrAPI = (IUserMgrAPI)OMWrapper.getObjectByName("com.selnolia.api.apps.profileMgr.userMgr.IUserMgrAPI");
        userContactHelper = iUserMgrAPI.getUserContactHelper(username);
        partnerKey = userContactHelper.getDataBean().getPartnerKey();
        
        IPartnerMgrAPI iPartnerMgrAPI =  (IPartnerMgrAPI)OMWrapper.getObjectByName("com.selnolia.api.apps.profileMgr.partnerMgr.IPartnerMgrAPI");
        partnerHelper =  iPartnerMgrAPI.getPartnerHelper(partnerKey);
        
        // Make sure the target user is from a buyer
        if (partnerHelper.getDataBean().getCommerceCategory().intValue() == 2) {            
          // Make sure the target user's partner does not have a customer parent code
          Long parentTypeCode = partnerHelper.getDataBean().getParentCode();
          if (!iPartnerMgrAPI.isCustomerParentCode(parentTypeCode)) {
            validUserProvided = true;
          }
        }
      }
    } catch (ProfileMgrException pme) {
      // Do nothing
    } catch(ICCException exp)  {
      // Do nothing
    }    
    
    // The message is formatted with the username as its only argument, and the error key is set on
    // the exception so callers can tell this failure apart from a creation failure.
    if (!validUserProvided) {
      MessageFormat form = new MessageFormat(ordersResBundle.getString( "CMGT_E_INVALID_TARGET_USER"));
      Object[] formatObject = { username };
      OrderInquiryListAPIException exception = new OrderInquiryListAPIException(form.format(formatObject));
      exception.setError("CMGT_E_INVALID_TARGET_USER");
      throw exception;
    }

    try {
      // create a new inquirylist bean, set the key and update it.
      cartBean = getCurrentBean();
      // userContactHelper already points at the target user, so the header that
      // setMandatoryCartFields adds during doInit is filled from this user's profile and not the
      // current user's. The same user key is stored as CreatedFor.
      Long userKey = userContactHelper.getDataBean().getUserKey();
      ((OrderInquiryListBean)cartBean).setCreatedFor(userKey);
  
      // Currency and customer type come from the target user's partner through the pricing helper,
      // not from the current session as in the name-only constructor.
      PricingAPIHelper pah = APIPriceListAttribute.getCutomerTypeAndCurrency(partnerKey);
      currencyCode = pah.getDefaultCurrencyCode();
      customerType = pah.getDefaultCustomerType();
  
      Boolean persist = new Boolean(true);  
      // The current user is the creator. The owner argument receives createdForKey as it stands at
      // this point, and the list is persisted at once.
      doInit((OrderInquiryListBean)cartBean, listName, currencyCode, customerType, CommerceUtils.getCurrentUserKey(), createdForKey, persist);
    }
    catch(ICCException iccException)
    {
      // Failures from the bean, pricing or profile calls are reported as a cart-creation failure,
      // with the cause attached.
      String error = rbCommerceBizAPI.getString("CMGT_E_CART_CREATE_FAILURE");
      throw new OrderInquiryListAPIException(error, iccException);
    }

  }

  /**
   * Creates a InquiryList.  The key is generated for the inquirylist.
   *
   * @param name the name of the new <code>OrderInquiryList</code>
   * @param lCurrencyCode a <code>Long</code> key that represents the
   * currencyCode for the inquirylist
   * @param lCustomerType a <code>Long</code> key that represents the
   * customerType for the inquirylist
   * @exception OrderInquiryListAPIException thrown if an internal
   * error occurs.
   */
  public OrderInquiryList(String name, Long lCurrencyCode, Long lCustomerType) throws OrderInquiryListAPIException
  {
    try
    {
      // create a new inquirylist bean, set the key and update it.
      cartBean = getCurrentBean();
      Boolean persist = new Boolean(true);
      Long ownedBy = CommerceUtils.getCurrentUserKey();
      Long createdBy = CommerceUtils.getCurrentUserKey();

      // An enterprise user working in a flow creates the list for the flow's effective user. That
      // user becomes the owner, and the enterprise user is still recorded as the creator.
      if (CommerceUtils.isCurrentUserEnterprise()) {
        IFlowManager flowMgr = (IFlowManager) OMWrapper.getObject(IFlowManager.class);
        IFlowContext currentFlow = flowMgr.getCurrentFlow();
        ownedBy = currentFlow.getEffectiveUser().getUserKey();
      }

      // doInit takes the creator before the owner, which is the reverse of the local variable
      // order above.
      doInit((OrderInquiryListBean)cartBean, name, lCurrencyCode, lCustomerType, createdBy, ownedBy, persist);
    }
    catch(ICCException iccException)
    {
      String error = rbCommerceBizAPI.getString("CMGT_E_CART_CREATE_FAILURE");
      throw new OrderInquiryListAPIException(error, iccException);
    }
  }
    /**
   * Creates a InquiryList.  The key is generated for the inquirylist.
   *
   * @param listName the name of the new <code>OrderInquiryList</code>
   * @param currencyCode a <code>Long</code> key that represents the
   * currencyCode for the inquirylist
   * @param customerType a <code>Long</code> key that represents the
   * customerType for the inquirylist
   * @param createdBy a <code>Long</code> key that represents the key
   * of the user that created this inquirylist.
   * @param ownedBy a <code>Long</code> key that represents the key
   * of the user that owns this inquiryList.
   * @param persist a <code>Boolean</code> flag that, when true,
   * persists the list immediately.
   * @exception OrderInquiryListAPIException thrown if an internal
   * error occurs.
   */
  public OrderInquiryList(String listName, Long currencyCode,
    Long customerType, Long createdBy, Long ownedBy, Boolean persist) throws OrderInquiryListAPIException
  {
    try
    {
      // create a new inquirylist bean, set the key and update it.
      cartBean = getCurrentBean();
      // When ownedBy names someone other than the current user, that user's partner key is looked
      // up. A failed lookup throws, and the error surfaces as the creation failure below.
      Long partnerKey = CommerceUtils.getCurrentUsersPartnerKey();
      if(ownedBy != null && !ownedBy.equals(CommerceUtils.getCurrentUserKey()))
      {
          IUserMgrAPI iUserMgrAPI = (IUserMgrAPI)OMWrapper.getObjectByName("com.selnolia.api.apps.profileMgr.userMgr.IUserMgrAPI");
          IRdUser user =  iUserMgrAPI.getUserHelper(ownedBy).getDataBean();
          partnerKey = user.getPartnerKey();
      }

      // The persist flag decides whether doInit saves the list now or only generates its keys.
      doInit((OrderInquiryListBean)cartBean, listName, currencyCode, customerType, createdBy, ownedBy, persist);
    }
    catch(ICCException iccException)
    {
      String error = rbCommerceBizAPI.getString("CMGT_E_CART_CREATE_FAILURE");
      throw new OrderInquiryListAPIException(error, iccException);
    }
  }

  /**
   * Creates and restores nothing. No bean is built by this constructor itself.
   */
  public OrderInquiryList() throws OrderInquiryListAPIException  {
  }

  /**
   * Initializes the InquiryList to be the one represented by the
   * specified key.  Retrieves the <code>
   * OrderInquiryListBean</code>.
   *
   * @param cartKey the unique identifier that identifies the
   * <code>OrderInquiryList</code>.
   * @exception OrderInquiryListAPIException throws an exception if
   * the InquiryList does not exist, does not have a valid key and
   * other unforeseen errors occur.
   */
  protected void init(Long cartKey, boolean bFillWithPrices) throws OrderInquiryListAPIException
  {
    // Runs before the restore, so a direct anonymous session fails on a foreign key without
    // touching storage.
    ensureValidCartKeyInSessionForAU(cartKey);

    try
    {
      // getCurrentBean returns null when the bean cannot be built, so a failure here surfaces on
      // the next call and is wrapped by the catch below as a retrieve failure.
      cartBean = getCurrentBean();
      cartBean.setShoppingCartKey(cartKey);
      cartBean.restore();

      //Removing pickup options if in-store pickup is not enabled
      String pickup = LegacyPreferences.getString("BusinessRule.C3_Orders.enableInStorePickup");
      // Only the exact string "false" strips pickup options. A missing or different value keeps
      // them. Passing true also clears every line's option code.
      if ("false".equals(pickup) ) {
        removeOrigOptions(cartBean, true);
      }

  
      // The pricing path can assign suppliers to lines and save the list. The other path calls the
      // count methods only so that lines and headers are loaded now.
      if(bFillWithPrices) {
        fillCartWithPrices();
      }
      else {
        // load the line items and headers
        cartBean.getLineItemCount();
        OrderInquiryListBean oBean = (OrderInquiryListBean)cartBean;
        oBean.getOILHeaderCount();
      }
    }
    catch (Exception iccException)
    {
      // Every exception, runtime ones included, becomes a retrieve failure. The message comes from
      // the cart key, while the error code set on the exception is the list key.
      String error = rbCommerceBizAPI.getString("CMGT_E_CART_RETRIEVE_FAILURE");
      OrderInquiryListAPIException ex = new OrderInquiryListAPIException(error, iccException);
      ex.setError("CMGT_E_LIST_RETRIEVE_FAILURE");
      throw ex;
    }
  }

  protected void doInit(OrderInquiryListBean cartBean, String name, Long lCurrencyCode, Long lCustomerType, Long createdBy, Long ownedBy, Boolean persist) throws OrderInquiryListAPIException
  {
    // Creating a list is refused when an anonymous, default-user or punch-in session already holds
    // a list key, so such a session can create at most one list.
    ensureNoCartKeyInSessionForAU();

    try
    {
      // This also creates the seller header, so the list never starts without at least that
      // header.
      setMandatoryCartFields(name, lCurrencyCode, lCustomerType, createdBy, ownedBy);

      // save() assigns keys by writing the list; generateKeys assigns them without writing. Either
      // way, the key read next is the one recorded in the session.
      if(persist != null && persist.booleanValue())        
      {
        save();
      }
      else {
        cartBean.generateKeys();
      }

      // store the cartkey in the session attribute for AU
      Long ck = cartBean.getShoppingCartKey();
      // The key is stored only for the session kinds that ensureNoCartKeyInSessionForAU checks, so
      // a later restore by a direct anonymous session passes ensureValidCartKeyInSessionForAU.
      setCartKeyInSessionForAU(ck);
    }
    catch(ICCException iccException)
    {
      String error = rbCommerceBizAPI.getString("CMGT_E_CART_CREATE_FAILURE");
      throw new OrderInquiryListAPIException(error, iccException);
    }
  }

  /**
   * Creates a InquiryList with the current currency code and
   * customer type.  The key is generated for the inquirylist.
   *
   * @param name the name of the new <code>OrderInquiryList</code>
   * @exception OrderInquiryListAPIException thrown if an internal
   * error occurs.
   */
  public OrderInquiryList(String name) throws OrderInquiryListAPIException
  {
    // Takes the currency code and customer type from the current session, through the
    // three-argument constructor.
    this(name, CommerceUtils.getCurrentCurrencyCode(), CommerceUtils.getCurrentCustomerType());
  }

  public OrderInquiryList(OrderInquiryListBean bean) throws OrderInquiryListAPIException  {
    // An existing bean is still checked against the anonymous session's key, but it is used
    // exactly as passed and nothing is restored.
    ensureValidCartKeyInSessionForAU(bean.getShoppingCartKey());
    cartBean = bean;
  }

  public OrderInquiryList(SerializableOrderInquiryList serializableOIL) throws OrderInquiryListAPIException {
    // The bean goes through the same session check first. After that the dirty and dead
    // configuration collections of the serialized form are carried over.
    this(serializableOIL.getOrderInquiryListBean());
    dirtyConfigurations = serializableOIL.getDirtyConfigurations();
    deadConfigurations = serializableOIL.getDeadConfigurations();
  }

  /**
   * Gives a new, empty list bean from the object manager, or null when it cannot be built. Callers
   * then fail on their first use of it.
   */
  protected OrderInquiryListBean getCurrentBean()
  {
    try
    {
      return getNewOrderInquiryListBean();
    }
    catch (ICCException iccException)
    {
      return null;
    }
  }

  protected void setMandatoryCartFields(String name, Long currencyCode, Long customerType, Long createdBy, Long ownedBy) throws ICCException
  {
    // The superclass sets the shared fields first. This method then forces OPEN status, the
    // current storefront, and the cart type from getInquiryListType, which is 100 unless a
    // subclass overrides it.
    super.setMandatoryCartFields(name, currencyCode, customerType, createdBy, ownedBy);
    cartBean.setCartStatusCode(ICartStatusConstants.OPEN);
    
    OrderInquiryListBean oBean = (OrderInquiryListBean)cartBean;
    oBean.setStorefrontKey(StorefrontContext.getStorefrontContext().getCurrentStorefrontKey());
    oBean.setCartType(new Long(getInquiryListType()));
    
    // add a header for the current seller if not added.
    if (isNewHeaderNeeded(OILUtils.getCurrentSellerKey())) {
      // A seller header is added only when no header already has that supplier key, compared by
      // int value, so repeated calls do not duplicate it.
      addNewHeader(OILUtils.getCurrentSellerKey());
    }
  }
  
  /**
   * Fills the userContactHelper field instead of returning it. It prefers createdFor and falls
   * back to ownedBy when createdFor is null. A helper that is already set is kept, so the first
   * call decides the user. Profile errors are rethrown as ICCException.
   */
  protected void getUserContactHelper(Long createdFor, Long ownedBy) throws ICCException
  {  
    try 
    {
      if(userContactHelper == null)
      {
          Long targetUser = createdFor;
          if(targetUser == null)
          {
              targetUser = ownedBy;
          }
          
          IUserMgrAPI iUserMgrAPI = (IUserMgrAPI)OMWrapper.getObjectByName("com.selnolia.api.apps.profileMgr.userMgr.IUserMgrAPI");
          userContactHelper = iUserMgrAPI.getUserContactHelper(targetUser);
      }
    }
    catch(ProfileMgrException profileMgrException)
    {
      throw new ICCException(profileMgrException);

    }
  }
  
  /**
   * Looks up the given user's contact helper and that user's partner, then copies their profile
   * onto every header of the list.
   */
  public void copyProfileInfo(Long fromUserKey) throws ICCException {
    IUserMgrAPI iUserMgrAPI = (IUserMgrAPI)OMWrapper.getObjectByName("com.selnolia.api.apps.profileMgr.userMgr.IUserMgrAPI");
    IAccUserContactHelper userBeanHelper = iUserMgrAPI.getUserContactHelper(fromUserKey);
    IAccUserContact userBean = userBeanHelper.getIAccDataBean();
    
    IPartnerMgrAPI iPartnerMgrAPI =  (IPartnerMgrAPI)OMWrapper.getObjectByName("com.selnolia.api.apps.profileMgr.partnerMgr.IPartnerMgrAPI");
    IRdPartnerHelper partnerBean =  iPartnerMgrAPI.getPartnerHelper(userBean.getPartnerKey());
  
    copyProfileInfo(userBeanHelper, partnerBean);
  }
    
  public void copyProfileInfo(IAccUserContactHelper userBeanHelper, IRdPartnerHelper partnerBean) throws ICCException {
    // Loop through all the headers (we need to do the payment on each header)
    Iterator iter = ((OrderInquiryListBean)cartBean).getOILHeaderIterator();
    // Every header is filled from the same user and partner. Each header's supplier is looked up
    // separately, so which payment is set up can differ from header to header.
    while (iter.hasNext()) {
      OILHeaderBean oilh = (OILHeaderBean)iter.next();
      copyProfileInfo(userBeanHelper, partnerBean, oilh);
    }
  }
  
  public void copyProfileInfo(IAccUserContactHelper userBeanHelper, IRdPartnerHelper partnerBean, IAccOILHeader oilh) throws ICCException {
    IRdPartnerHelper supplierPartnerHelper = null;
    IPartnerMgrAPI iPartnerMgrAPI = (IPartnerMgrAPI)OMWrapper.getObjectByName("com.selnolia.api.apps.profileMgr.partnerMgr.IPartnerMgrAPI");
    // The header's supplier partner decides which payment types and card types are accepted when
    // payment data is copied.
    supplierPartnerHelper = iPartnerMgrAPI.getPartnerHelper(oilh.getSupplierKey(), false);
    
    copyProfileInfo( userBeanHelper, partnerBean, supplierPartnerHelper, oilh);
  }
  
  public void copyProfileInfo(IAccUserContactHelper userBeanHelper, IRdPartnerHelper partnerBean, IRdPartnerHelper supplierPartnerHelper, IAccOILHeader oilh) throws ICCException {
    // The header's creator and updater become the current user, not the profile user. The header
    // is also marked taxable "Y", replacing any earlier value, and calculateTax then charges tax
    // for it.
    Long userKey = CommerceUtils.getCurrentUserKey();
    oilh.setUpdatedBy(userKey);
    oilh.setCreatedBy(userKey);
    
    oilh.setTaxable("Y");
    
    IAccUserContact userBean = userBeanHelper.getIAccDataBean();    
    // copy email, addresses and payment information from the user object:
    oilh.setEmailAddress(userBean.getEmailAddress());    
    // Addresses are copied before payment. copyPaymentInfo then overwrites the header's first and
    // last name with the contact's names.
    copyAddressingInfo(userBeanHelper, partnerBean, (OILHeaderBean)oilh);
    copyPaymentInfo(partnerBean, supplierPartnerHelper, (OILHeaderBean)oilh, userBeanHelper);    
  }
      
  /**
   * For bill, ship and sold in turn, the header's existing address bean is reused or a new one is
   * added. The user's default address-book address of that type is copied in, or blanks when there
   * is none. Title and names come from the user and the company from the partner. Reusing existing
   * beans keeps their stored keys.
   */
  protected void copyAddressingInfo(IAccUserContactHelper userBean, IRdPartnerHelper partnerBean, OILHeaderBean ohBean) throws ICCException {
    Long userKey = CommerceUtils.getCurrentUserKey();
    
    IRdAddress userBillAddr = null;
    IRdAddress userShipAddr = null;
    IRdAddress userSoldAddr = null;
    
    // A ProfileMgrException from any of the three lookups ends the method before any header
    // address is changed.
    try {
      // address types: 1 = bill to, 2 = ship to, 3 = sold to
      userBillAddr = userBean.getDefaultAddressBookAddress(1, true);
      userShipAddr = userBean.getDefaultAddressBookAddress(2, true);
      userSoldAddr = userBean.getDefaultAddressBookAddress(3, true);
    } catch (ProfileMgrException pme) {
      throw new ICCException(pme);
    }
    
    // A header restored with a bill address keeps that bean. Only a header without one gets a new
    // bean added.
    OrderAddressBean headerBillAddr = ohBean.getBillOrderAddressBean();
    if (headerBillAddr == null) {
      headerBillAddr = OILBeanFactory.getNewBillOrderAddressBean();
      ohBean.add(headerBillAddr);
    }
    
    copyOneAddressInfo(headerBillAddr, userBillAddr, 1, userKey);
    headerBillAddr.setUserTitleCode( userBean.getDataBean().getUserTitleCode());
    headerBillAddr.setFirstName(userBean.getDataBean().getFirstName());
    headerBillAddr.setLastName(userBean.getDataBean().getLastName());
    
    // Company name is set only for partners that are neither anonymous-user nor registered-user
    // partners. For those two kinds it is set to null.
    copyCompanyName(partnerBean, headerBillAddr);
        
    OrderAddressBean headerShipAddr = ohBean.getShipOrderAddressBean();
    if (headerShipAddr == null) {
      headerShipAddr = OILBeanFactory.getNewShipOrderAddressBean();
      ohBean.add(headerShipAddr);
    }
    
    copyOneAddressInfo(headerShipAddr, userShipAddr, 2, userKey);
    headerShipAddr.setUserTitleCode( userBean.getDataBean().getUserTitleCode());
    headerShipAddr.setFirstName(userBean.getDataBean().getFirstName());
    headerShipAddr.setLastName(userBean.getDataBean().getLastName());
    
    copyCompanyName(partnerBean, headerShipAddr);
    
    OrderAddressBean headerSoldAddr = ohBean.getSoldOrderAddressBean();
    if (headerSoldAddr == null) {
      headerSoldAddr = OILBeanFactory.getNewSoldOrderAddressBean();
      ohBean.add(headerSoldAddr);
    }
    
    copyOneAddressInfo(headerSoldAddr, userSoldAddr, 3, userKey);
    headerSoldAddr.setUserTitleCode( userBean.getDataBean().getUserTitleCode());
    headerSoldAddr.setFirstName(userBean.getDataBean().getFirstName());
    headerSoldAddr.setLastName(userBean.getDataBean().getLastName());
    
    copyCompanyName(partnerBean, headerSoldAddr);
  }
  
  /**
   * True only when the supplier lists the payment type. For type 10 the card type must also be
   * among the supplier's cards, and type 20 is refused when the list owner is a "RegisteredUser".
   * For example, type 10 with card type 3, when the supplier lists types {10, 20} and cards {1,
   * 2}, gives false. A null type gives false without any lookup.
   */
  protected boolean isSupportedPaymentType(Long paymentType, Long paymentSubType, IRdPartnerHelper supplierPartnerHelper) throws InquiryListAPIException {
    if(paymentType == null) {      
      return false;
    } else {
      try {
        int paymentTypeInt = paymentType.intValue();
        List listSupplierPaymentTypes =  supplierPartnerHelper.getAvailablePaymentTypes();
        for( int i = 0; i < listSupplierPaymentTypes.size(); ++i ) {
          LookupResult paymentTypeResult = (LookupResult)listSupplierPaymentTypes.get(i);
          // The Long is compared by int value with each lookup code, and the first match decides
          // the result.
          if( paymentTypeInt == paymentTypeResult.getCode()) {
            // Check to see if we have a credit card...
            if( paymentTypeInt == 10 ) {
              // We have a credit card, so we'd better have a paymentSubType (Credit card type)
              if(paymentSubType == null) {
                return false;
              }
              int creditCardType = paymentSubType.intValue();
              List listSupplierCreditCards = supplierPartnerHelper.getAvailableCreditCards();
              for( int j = 0; j < listSupplierCreditCards.size(); ++j )
              {
                LookupResult creditCardResult = (LookupResult)listSupplierCreditCards.get( j );
                if( creditCardType == creditCardResult.getCode() )
                {
                  return true;
                }
              }
              return false;
            } else if (paymentTypeInt == 20) {
              // This checks the list owner's user type. validatePaymentFieldsEx checks the list
              // bean's own user type for the same payment type.
              User ownerUser = getOwnerUser();
              if ( "RegisteredUser".equals(ownerUser.getUserType())) {
                return false;
              }
            }

            return true;
          }
        }
        return false;
      }  catch (ICCException iEx) {
        // A lookup failure is thrown as an API exception, not returned as false.
        throw new InquiryListAPIException(iEx);
      }
    }
  }
  
  protected void copyPaymentInfo(IRdPartnerHelper partnerHelper, IRdPartnerHelper supplierPartnerHelper, OILHeaderBean ohBean, IAccUserContactHelper userContactHelper) throws ICCException {
    IRdUserContact userContact = userContactHelper.getDataBean();
    
    boolean supportedPaymentType = isSupportedPaymentType(userContact.getPaymentType(), userContact.getCreditCardType(), supplierPartnerHelper);

    // Existing payments are always erased, even when the user's payment type is not supported. The
    // header is then left with no payments, which validatePaymentFieldsEx reports as missing
    // payment methods.
    removeAllPaymentObjectsFromHeader(ohBean);
    
    // If payment type is supported in this order, then pre-populate the payment fields - else, leave the payment fields blank
    if(supportedPaymentType) {
      // Even for a supported type, createNewOILPaymentBean adds nothing when the user has no
      // payment number.
      createNewOILPaymentBean(ohBean, supplierPartnerHelper, partnerHelper, userContactHelper);
    }
    
    // The names are set after the payment step, so they are present even when no payment was
    // created.
    ohBean.setLastName(userContact.getLastName());
    ohBean.setFirstName(userContact.getFirstName());        
  }
  
  /**
   * Gives null instead of an empty iterator when no bean is loaded, so callers must check for it.
   */
  protected ListIterator getAllLineItemBeans() throws OrderInquiryListAPIException {
    if(cartBean == null) {
      return null;
    }  
    
    OrderInquiryListBean oilBean = (OrderInquiryListBean)cartBean;
    return oilBean.getOrderInquiryListLineItemIterator();
  }
  
  protected String getBizObjType() {
    return "OrderInquiryList";
  }
  
  /**
   * setMandatoryCartFields stores this value as the cart type of every list created through
   * doInit.
   */
  public int getInquiryListType() {
    return 100;
  }
  
  /**
   * Beans are created through the object manager by class name, so the configured implementation
   * is used, not a hard-wired constructor.
   */
  protected LineItemBean getNewLineItemBean() throws ICCException  {
    return (OrderInquiryListLineItemBean) OMWrapper.getObjectByName("com.selnolia.bean.simple.OrderInquiryListLineItemBean");
  }
  
  protected OILHeaderBean getNewHeaderBean() throws ICCException {
    return (OILHeaderBean) OMWrapper.getObjectByName("com.selnolia.bean.simple.OILHeaderBean");
  }

  /**
   * The cart factory methods create OrderInquiryList instances through OMWrapper, so superclass
   * operations that need a new or restored cart get this subclass.
   */
  protected ShoppingCart getNewCart(String name) throws InquiryListAPIException {
    try {
      return (OrderInquiryList)OMWrapper.getObject(OrderInquiryList.class, name);
    } catch (ICCException icce) {
      throw new InquiryListAPIException(icce);
    }
  }

  protected ShoppingCart getNewCart(String name, Long currencyCode, Long customerType) throws InquiryListAPIException {
    try {
      return (OrderInquiryList)OMWrapper.getObject(OrderInquiryList.class, name, currencyCode, customerType);
    } catch (ICCException icce) {
      throw new InquiryListAPIException(icce);
    }
  }

  protected ShoppingCartRead getCart(Long cartKey) throws InquiryListAPIException {
    try {
      // Restores by key with pricing turned off, through the (Long, Boolean) constructor.
      return (OrderInquiryList)OMWrapper.getObject(OrderInquiryList.class, cartKey, Boolean.FALSE);
    } catch (ICCException icce) {
      throw new InquiryListAPIException(icce);
    }
  }

  protected BigDecimal getRealPriceForLine(LineItemBean lineItem) throws InquiryListAPIException {
    OrderInquiryListLineItem oli = null;
    try {
      // Wraps the bean in a line item object bound to this list and asks that object for its
      // price. The calculation itself is the line item's.
      oli = (OrderInquiryListLineItem)OMWrapper.getObject(OrderInquiryListLineItem.class, this, (OrderInquiryListLineItemBean)lineItem);
    } catch (ICCException icce) {
      throw new InquiryListAPIException(icce);
    }
    return oli.getPrice();
  }

  /**
   * Useful for limiting people's access to the
   * <code>OrderInquiryListBean</code> constructor.  Uses
   * <code>OMWrapper</code> to correctly get the bean.
   *
   * @return the simple <code>OrderInquiryListBean</code>
   * @exception ICCException is thrown whenever an internal error
   * occurs.
   */
  public static OrderInquiryListBean getNewOrderInquiryListBean() throws ICCException
  {
    return (OrderInquiryListBean) OMWrapper.getObjectByName("com.selnolia.bean.simple.OrderInquiryListBean");
  }

  /**
   * Gets an object that can be used to represent this
   * <code>OrderInquiryList</code> in the UI. This bean is responsible to
   * take a snapshot of this
   * <code>OrderInquiryList</code>, storing this
   * <code>OrderInquiryList</code> in its cache. The UI can use
   * the bean to access the data
   * in the <code>OrderInquiryListPresentationBean</code> in a
   * representation-neutral format.
   * @param bFillPromos if the <code>OrderInquiryList</code> should attempt
   * to calculate any promotions that apply.
   * @exception OrderInquiryListAPIException is thrown when an internal error occurs.
   */
  public IInquiryListPresentation getPresentationBean(boolean bFillPromos) throws OrderInquiryListAPIException
  {
    try
    {
      // The presentation bean is built from this list and the promotions flag. Any exception,
      // runtime ones included, is wrapped.
      return (IInquiryListPresentation)OMWrapper.getObject(OrderInquiryListPresentationBean.class, this,  new Boolean(bFillPromos));
    }
    catch (Exception e)
    {
      throw new OrderInquiryListAPIException(e);
    }
  }
  
  public IInquiryListLineItem getLineItem(LineItemBean li) throws InquiryListAPIException
  {
    OrderInquiryListLineItemBean cLIBean = (OrderInquiryListLineItemBean)li;
    return getOrderInquiryListLineItem(cLIBean);
  }

  /**
   * Gets an <code>OrderInquiryListLineItem</code> that represents the
   * <code>OrderInquiryListLineItemBean</code> and is represented by
   * the
   * <code>OrderInquiryList</code> encompassing the bean.
   * @param li the bean of the
   * <code>OrderInquiryListLineItem</code>.
   * @exception InquiryListAPIException is thrown if an internal
   * error occurs.
   * @return the newly constructed <code>OrderInquiryListLineItem</code>.
   */
  protected IOrderInquiryListLineItem getOrderInquiryListLineItem(OrderInquiryListLineItemBean li) throws InquiryListAPIException
  {
    try
    {
      // A new line item wrapper is created on each call. Nothing is cached, so state held only on
      // the wrapper does not survive between calls.
      return (OrderInquiryListLineItem)OMWrapper.getObject(OrderInquiryListLineItem.class, this, li);
    }
    catch (ICCException icce)
    {
      throw new InquiryListAPIException(icce);
    }
  }

  /**
   * Gets an <code>OrderInquiryListLineItemIterator</code> for the
   * <code>ListIterator</code> that is passed in.  This iterator
   * returns a subclass of
   * <code>ShoppingCartLineItemIterator</code>.  The subclass always
   * returns
   * <code>OrderInquiryListLineItem</code> objects in the iterator.
   * @param beanIterator to be used to retrieve <code>ListIterator</code>
   * @return a new <code>OrderInquiryListLineItemIterator</code> that is encompassed by the
   * <code>OrderInquiryList</code>, or null if it cannot be created.
   */
  protected ShoppingCartLineItemIterator getShoppingCartLineItemIterator(ListIterator beanIterator)
  {
    try
    {
      // Gives null when the iterator cannot be created, so callers must check before iterating.
      return (OrderInquiryListLineItemIterator)OMWrapper.getObject(OrderInquiryListLineItemIterator.class, this, beanIterator);
    }
    catch (ICCException icce)
    {
      return null;
    }
  }

  /**
   * Header and line checks both run even when the headers fail, so the presentation bean collects
   * errors from both. The result is valid only when both are, and the messages are joined header
   * first. For example, headers (false, "X") and lines (true, "") give (false, "X").
   */
  public OILValidation validateAllEx(IOrderInquiryListPresentation opBean, boolean isChange) throws ICCException {
    boolean isValid = true;
    
    OILValidation isValidH = validateHeaderFieldsEx(opBean, isChange);
    OILValidation isValidL = validateLinesEx(opBean);    
 
    // This flag replaces whatever setValid value validateHeaderFields_HeaderEx left on the
    // presentation bean.
    isValid = isValidH.result && isValidL.result;
    if (opBean != null) {
      opBean.setValid(isValid);
    }

    return (new OILValidation(isValid, isValidH.errorString + isValidL.errorString));
  }  
  
  /**
   * Stops at the first invalid line and reports its zero-based position. Each line's validateAll
   * is called without a presentation bean, and a list with no lines is invalid.
   */
  public OILValidation validateLinesEx(IOrderInquiryListPresentation opBean) throws ICCException {
    boolean isValid = true;
    OrderInquiryListLineItem oilLine = null;
    OrderInquiryListLineItemBean olib = null;
    
    OrderInquiryListBean oBean = (OrderInquiryListBean)cartBean;
    ListIterator list = oBean.getLineItemIterator();
    int count=0;
    while(list.hasNext())  {
      olib = (OrderInquiryListLineItemBean)list.next();
      oilLine = (OrderInquiryListLineItem)getLineItem(olib);
      if(oilLine.validateAll(null) == false) {
        // The position is passed as an Integer, so MessageFormat prints it as a number. The third
        // line reports 2.
        Object[] countParam = {count};
        MessageFormat form = new MessageFormat(ordersResBundle.getString( "CMGT_ORDERS_INVALID_LINE"));
        return (new OILValidation(false, form.format(countParam)));
      }
      count++;
    }

    if (count == 0) {
      return (new OILValidation(false, ordersResBundle.getString( "CMGT_ORDERS_NO_LINES_IN_LIST")));
    }
    
    return (new OILValidation(true, ""));
  }
  
  /*
  Three permutations
  1. Edit billto, shipto, soldto - all three are validated
  2. Edit buyer payment info - only billto is validated. shipto and soldto are not shown in the UI
              if bill info only is true, validate the payment object also
  3. Edit shipto and soldto info - only ship to and sold to addresses are validated, not billto address
  */
  protected OILValidation validateHeaderAddressesEx(IOrderInquiryListPresentation opBean, OILHeaderBean ohBean) throws ICCException {
    // Collects the addresses to check under the names "Sold", "Ship" and "Bill_N". Each must have
    // Address1 and City non-empty and a country code. With a presentation bean, every problem
    // becomes an error and the result is false. Without one, the first problem throws an
    // ICCException whose message is the error name.
    HashSet emptyErrors = new HashSet();
    String attr = null;
    boolean isAddValid = true;
    Long userKey = getDataBean().getOwnedBy();    
    // In a full edit, sold-to is required only when the owner's "soldToAddress" property equals
    // "Yes", compared without regard to case.
    String soldToPreference = UserPreferencesAPI.getUserPropertyMgr().getUserPropertyValueAsString(getOwnerUser(), "soldToAddress");
    String[] nonEmptyFields = {"Address1","City"};

    Hashtable addressBeans = new Hashtable();
    // The partial-edit flags can be combined. Each flag that is set adds its own address, and none
    // of them checks for null here.
    if (opBean != null && opBean.isSoldInfoOnly()) {
      addressBeans.put("Sold", getAddress(ohBean, new Long(3L)));
    }

    if (opBean != null && opBean.isBillInfoOnly()) {
         // Bill-to addresses are taken from the payments' card bill addresses, not from the
         // header's own bill address, so a header with no eligible payment has no bill address to
         // check.
         addBillToAdresstoAddressBean(addressBeans, "Bill", ohBean);
    }

    if (opBean != null && opBean.isShipInfoOnly()) {
      addressBeans.put("Ship", getAddress(ohBean, new Long(2L)));
    }

    // The full set is checked when there is no presentation bean or no partial flag is set: every
    // payment bill-to, the ship-to, and the sold-to when the preference asks for it.
    if (opBean != null && (opBean.isShipInfoOnly() || opBean.isBillInfoOnly() || opBean.isSoldInfoOnly())) {
      // the partial edits were handled above
    } 
    else {
      addBillToAdresstoAddressBean(addressBeans, "Bill", ohBean);
      IRdOrderAddress oaShip = getAddress(ohBean, new Long(2L));
      if(oaShip == null) {
        // A missing ship-to address throws even when a presentation bean exists, unlike the field
        // errors below.
        throw new OrderInquiryListAPIException(ordersResBundle.getString("CMGT_ORDERS_NULL_SHIP_TO_ADDRESS"));
      }
      addressBeans.put("Ship", oaShip);

      if ("Yes".equalsIgnoreCase(soldToPreference)) {
        IRdOrderAddress oaSold = getAddress(ohBean, new Long(3L));
        if(oaSold == null) {
          throw new OrderInquiryListAPIException(ordersResBundle.getString("CMGT_ORDERS_NULL_SOLD_TO_ADDRESS"));
        }
        addressBeans.put("Sold", oaSold);
      }     
    }
        
    Enumeration enu = addressBeans.keys();
    while (enu.hasMoreElements()) {
     String name = (String)enu.nextElement();
     OrderAddressBean addressBean = (OrderAddressBean)addressBeans.get(name);
     // A fresh set for each address keeps one address's empty fields from being reported again
     // under the next name.
     emptyErrors = new HashSet();
     boolean tmpValid = BeanUtil.validateNonEmpty(addressBean, emptyErrors, nonEmptyFields);
      
      if(tmpValid == false)  {
        isAddValid = false;
        Iterator iter = emptyErrors.iterator();
        while(iter.hasNext()) {
          // Error names are built like this: "Ship" with "City" gives "ShipCity", and "Bill_0"
          // with "Address1" gives "BillAddress1_0". "_null" is then appended.
          attr = getAttributeName(name, (String)iter.next());
          if (opBean == null) {
            throw new ICCException(attr + "_null");
          }
          opBean.addError(attr + "_null", "NULL");
        }
      }
        // The country check runs whatever the non-empty check found, so one address can report
        // both kinds of error.
        if(addressBean.getCountryCode() == null) {
        attr = getAttributeName(name, "Country");
        if (opBean != null) {
          opBean.addError(attr + "_null", "NULL");
          isAddValid = false;
        } else {
          throw new ICCException(attr + "_null");
        }
      }
    }

    // The message is the same whether the addresses are valid or not, so callers must rely on the
    // flag.
    return (new OILValidation(isAddValid, "Invalid header address"));
  }

  /**
   * Loads, in one query, every order address whose header belongs to this cart, through a subquery
   * on OILHeader filtered by ShoppingCartKey. The addresses are grouped by header key into a new
   * map that replaces any earlier one. getAddress then prefers these restored addresses over the
   * header bean's own.
   */
  public HashMap restoreAllAddresses() throws ICCException {
    IDsQuery subqueryWhereClause = QueryHelper.newWhereClause("ShoppingCartKey",
                                                            DsQueryOperators.EQUALS,
                                                            getDataBean().getShoppingCartKey());
    
    IDsQuery subQuery = QueryHelper.newSubQuery("OILHeaderKey", "OILHeader", "OILHeaderKey", subqueryWhereClause);
    OrderAddressListBean orderAddressListBean = (OrderAddressListBean) OMWrapper.getObject(OrderAddressListBean.class);
    DataContext context = new DataContext();
    orderAddressListBean.restore(context, subQuery);

    // Replaced on every call, so addresses of headers removed since the last restore are dropped.
    supplierXOrderAddressMap = new HashMap();

    Iterator iter = orderAddressListBean.getIterator();
    while(iter.hasNext()) {
      IRdOrderAddress iRdOrderAddress = (IRdOrderAddress)iter.next();
      Long headerKey = iRdOrderAddress.getOILHeaderKey();
      ArrayList addressesForHeader = (ArrayList) supplierXOrderAddressMap.get(headerKey);
      if (addressesForHeader == null) {
        addressesForHeader = new ArrayList();
        supplierXOrderAddressMap.put(headerKey,addressesForHeader);
      }
      addressesForHeader.add(iRdOrderAddress);
    }

    return supplierXOrderAddressMap;
  }

  /**
   * Looks first in the restored map for the first address of the requested type on this header,
   * and otherwise falls back to the header bean: 1 is bill, 2 is ship, 3 is sold. Any other type,
   * a null argument, or any exception gives null, so callers cannot tell a failure from an absent
   * address.
   */
  public IRdOrderAddress getAddress(IRdOILHeader header, Long addressType) {
    try {
      if (header == null || addressType == null) {
        return null;
      }

      Long headerKey = header.getOILHeaderKey();
      // Before restoreAllAddresses has run, or for a header without a key, only the header bean is
      // consulted.
      if (headerKey != null && supplierXOrderAddressMap != null) {
        ArrayList supplierOrderAddresses = (ArrayList) supplierXOrderAddressMap.get(headerKey);
        int noOrderAddresses = supplierOrderAddresses == null ? 0 : supplierOrderAddresses.size();
        for(int i=0;i<noOrderAddresses;i++) {
          IRdOrderAddress orderAddress = (IRdOrderAddress)supplierOrderAddresses.get(i);
          Long addressTypeOnOrderAddress = orderAddress.getAddressType();
          if (addressTypeOnOrderAddress != null && addressTypeOnOrderAddress.equals(addressType)) {
            return orderAddress;
          }
        }   
      }
    
      // If we have made it to here, we haven't been able to find a
      // restored address, so go to the headerBean.
      IRdOrderAddress selectedAddress = null;
      
      switch (addressType.intValue()) {
        case 1:
          selectedAddress  = header.getBillOrderAddressBean();
          break;
        case 2:
          selectedAddress = header.getShipOrderAddressBean();
          break;
        case 3:
          selectedAddress = header.getSoldOrderAddressBean();
          break;
      }
  
      return selectedAddress;
    } catch (Exception e) {
      // Exceptions are not reported. Null is also the answer for an address that does not exist.
      return null;
    }
  }

  /**
   * Returns only the flag from validatePaymentFieldsEx, and the message is dropped.
   */
  protected boolean validatePaymentFields(IOrderInquiryListPresentation opBean, OILHeaderBean ohBean, boolean isChange) throws ICCException {
      OILValidation validation = validatePaymentFieldsEx(opBean, ohBean, isChange);
      return validation.result;
  }
  
  /**
   * Checks every payment on the header and numbers them from 0 for error names such as
   * "PaymentType_null_0". With a presentation bean, all problems are recorded and the result is
   * false. Without one, the first problem throws. Duplicate numbers are tracked per header, in
   * separate maps for gift cards and credit cards, so one number used once as each type is not
   * flagged.
   */
  protected OILValidation validatePaymentFieldsEx(IOrderInquiryListPresentation opBean, OILHeaderBean ohBean, boolean isChange) throws ICCException {
    boolean isValid = true;
    ListIterator oilPaymentIter = ohBean.getOILPaymentIterator();

    HashMap giftCardNumberMap = new HashMap(); // used for storing gift card numbers in a map to identify duplicates.
    // Card numbers already seen among this header's credit card payments. It works the same way as
    // the gift card map.
    HashMap creditCardNumberMap = new HashMap();

    // Payment position used in error names, which the presentation bean matches to its fields.
    int indexForLogging = 0;

    // Check for 0 payments
    if(!(oilPaymentIter.hasNext())) {
      // With no payments and no presentation bean, this throws before any other check. With a
      // bean, only "NoPaymentMethods" is recorded.
      if (opBean == null) {
        throw new ICCException(ordersResBundle.getString( "CMGT_ORDERS_MISSING_PAYMENT_METHODS"));
      }

      opBean.addError("NoPaymentMethods","NULL");
      isValid = false;
    }

    // Check field inputs for each Payment
    while(oilPaymentIter.hasNext())    {
      OILPaymentBean oilPaymentBean = (OILPaymentBean)oilPaymentIter.next();
      Long paymentType = oilPaymentBean.getPaymentType();
      Long creditCardType = oilPaymentBean.getCreditCardType();
      String orderPaymentNumber = oilPaymentBean.getOrderPaymentNumber();

      // Validate payment type
      if(paymentType == null) {
        // A payment with no type gets this one error, and every other check for it is skipped.
        processParameterizedValidationError(opBean, "PaymentType_null_", "CMGT_ORDERS_INVALID_PAYMENT_TYPE", indexForLogging);
        isValid = false;
      } else {
        IPartnerMgrAPI iPartnerMgrAPI = (IPartnerMgrAPI)OMWrapper.getObject(IPartnerMgrAPI.class);
        // The supplier partner is looked up again for each payment, using the header's supplier
        // key.
        IRdPartnerHelper supplierPartnerHelper = iPartnerMgrAPI.getPartnerHelper(ohBean.getSupplierKey(), false);
        if(!isSupportedPaymentType(paymentType, creditCardType, supplierPartnerHelper)) {
          processParameterizedValidationError(opBean, "PaymentType_invalid_", "CMGT_ORDERS_INVALID_PAYMENT_TYPE", indexForLogging);
          isValid = false;
        }

        // Validate payment number
        if(orderPaymentNumber == null)  {
          processParameterizedValidationError(opBean, "OrderPaymentNumber_null_", "CMGT_ORDERS_INVALID_PAYMENT_NUMBER", indexForLogging);
          isValid = false;
        }

        // Gift card payments (type 30) get only the balance and duplicate checks. The card, charge
        // account and email checks below belong to the else branch.
        if(paymentType.longValue() == 30L) {
          // For gift cards, check the balance and reject gift card numbers used more than once on this header.
          IGiftCardPaymentHelper iGCPaymentHelper = (IGiftCardPaymentHelper) OMWrapper.getObject(IGiftCardPaymentHelper.class);
          // Balance is queried with the payment number, the header's supplier and the list's
          // currency.
          IGiftCardBalanceResponse giftCardBalanceResponse = iGCPaymentHelper.getGiftCardBalance(oilPaymentBean.getOrderPaymentNumber(), ohBean.getSupplierKey(), getCurrencyCode());

          if(giftCardBalanceResponse != null) {
            double chargeAmount = giftCardBalanceResponse.getAmount().doubleValue();
            // Only a negative returned amount makes the card invalid. A null response, or any
            // amount of zero or more, passes.
            if(chargeAmount < 0) {
              processParameterizedValidationError(opBean, "giftCardInvalid_", "CMGT_ORDERS_INVALID_PAYMENT_NUMBER", indexForLogging);
              isValid = false;
            }
          }

          // A number repeated on this header is flagged at the later payment's position. If
          // payments 0 and 2 share a number, position 2 is reported.
          if(orderPaymentNumber != null) {
            String foundMatch = (String) giftCardNumberMap.get(orderPaymentNumber);
            if(foundMatch == null) {
              giftCardNumberMap.put(orderPaymentNumber, orderPaymentNumber);
            }
            else {
              // The message key here is the payment-type message, while the credit card duplicate
              // below uses a duplicate-card message.
              processParameterizedValidationError(opBean, "OrderPaymentNumber_duplicate_", "CMGT_ORDERS_INVALID_PAYMENT_TYPE",indexForLogging);
              isValid = false;
            }
          }
        } else {

            // Validate credit card payment information
          if(paymentType.intValue() == 10) {
            // The expiry date is always required, and it is compared with the current month only
            // when isChange is false.
            if(!checkCCExpirationDate(opBean, oilPaymentBean, isChange, indexForLogging)) {
              isValid = false;
            }
            // Credit Card Type
            if(creditCardType == null) {
              processParameterizedValidationError(opBean, "CreditCardType_null_", "CMGT_ORDERS_INVALID_CREDIT_CARD_TYPE", indexForLogging);
              isValid = false;
            } else {
              // The number format is checked only when both the card type and the number are
              // present. A null number was already reported above.
              if(orderPaymentNumber != null) {
                IOrderPaymentHelper orderPaymentHelper = (IOrderPaymentHelper) OMWrapper.getObject(IOrderPaymentHelper.class);
                if(!orderPaymentHelper.isValidCreditCardNumberFormat(orderPaymentNumber, creditCardType)) {
                  processParameterizedValidationError(opBean, "OrderPaymentNumber_invalid_", "CMGT_ORDERS_INVALID_PAYMENT_NUMBER", indexForLogging);
                  isValid = false;
                }
              }
            }

            // Credit Card Holder First Name
            if(oilPaymentBean.getCreditCardHolderFirstName() == null) {
              processParameterizedValidationError(opBean, "CreditCardHolderFirst_null_", "CMGT_ORDERS_INVALID_CREDIT_CARD_HOLDER_FIRST", indexForLogging);
              isValid = false;
            }

            // Credit Card Holder Last Name
            if(oilPaymentBean.getCreditCardHolderLastName() == null) {
              processParameterizedValidationError(opBean, "CreditCardHolderLast_null_", "CMGT_ORDERS_INVALID_CREDIT_CARD_HOLDER_LAST", indexForLogging);
              isValid = false;
            }
            
            // When the payment has no CV number, the per-header session map supplies one. The map
            // is read through the presentation bean when present, otherwise from the session
            // directly. Its key is the header key joined with the payment number, so header 7 and
            // number "AB" give "7AB". The value found, possibly null, is written back onto the
            // payment.
            if(isCVNumberRequiredForCurrentUserAndSupplier(ohBean.getSupplierKey())) {
                String cvNumber = oilPaymentBean.getCVNumber();
                if(cvNumber == null || cvNumber.trim().length() == 0) {
                  // Getting the map from the presentation bean lets a bean that stores CV numbers
                  // its own way supply them.
                  Map cvNumberMap = opBean != null ? opBean.getCVNumberFromSession(ohBean) : getCVNumberFromSession(ohBean);
                  if(cvNumberMap != null && cvNumberMap.size() > 0) {
                    cvNumber = (String) cvNumberMap.get(ohBean.getOILHeaderKey() + oilPaymentBean.getOrderPaymentNumber());
                  } 
                  oilPaymentBean.setCVNumber(cvNumber);
                 }
                if(cvNumber == null || cvNumber.trim().length() == 0) {
                  processParameterizedValidationError(opBean, "CreditCardCVNumber_null_", "CMGT_ORDERS_INVALID_CV_NUMBER", indexForLogging);
                  isValid = false;
                }
            }

            if (orderPaymentNumber != null) {
              String foundMatch = (String) creditCardNumberMap.get(orderPaymentNumber);
              if(foundMatch == null) {
                creditCardNumberMap.put(orderPaymentNumber, orderPaymentNumber);
              }
              else {
                processParameterizedValidationError(opBean, "OrderPaymentNumber_duplicate_", "CMGT_ORDERS_DUPLICATE_CC_NUMBER",indexForLogging);
                isValid = false;
              }
            }
          }
        // Validate user charge account
        else if(paymentType.intValue() == 20) {
          // This reads the user type on the list bean, while isSupportedPaymentType above judged
          // type 20 by the owner user's type.
          String userType = getDataBean().getUserType();
            if(userType != null && userType.equals("RegisteredUser")) {
              processParameterizedValidationError(opBean, "PaymentType_invalid_", "CMGT_ORDERS_INVALID_PAYMENT_TYPE", indexForLogging);
              isValid = false;
            }
          }

          // If this is the Header, then validate the fields related only to the header
          if (opBean == null || opBean.isBillInfoOnly() || (!opBean.isShipInfoOnly() && !opBean.isBillInfoOnly() && !opBean.isSoldInfoOnly())) {
            // Validate email address, if it exists we do a simple check for the required fields.
            String emailAddress = oilPaymentBean.getEmailAddress();
            if(emailAddress != null && emailAddress.trim().length() != 0) {
              if(emailAddress.indexOf("@") == -1 || emailAddress.indexOf(".") == -1) {
                processParameterizedValidationError(opBean, "paymentEmailAddress_", "CMGT_ORDERS_INVALID_EMAIL_ADDRESS", indexForLogging);
                isValid = false;
              }
            }
          }
        }

      }
        // Incremented for every payment, including ones without a type, so positions always match
        // the payment order on the header.
        indexForLogging = indexForLogging + 1;
    }
    return (new OILValidation(isValid, ""));
  }
  
  /**
   * With a presentation bean, records an error named by the prefix plus the index and returns, so
   * "PaymentType_null_" with 2 gives "PaymentType_null_2". Without one, it throws an exception
   * whose message is the bundle message formatted with the index as a string.
   */
  protected void processParameterizedValidationError(IOrderInquiryListPresentation opBean, String presentationErrorString,
    String exceptionErrorStringKey, int parameter) throws ICCException
    {
    if(opBean != null)
    {
      opBean.addError(presentationErrorString + parameter, "NULL");
      return;
    }
    else
    {
      MessageFormat form = new MessageFormat(ordersResBundle.getString(exceptionErrorStringKey));
      Object[] params = { String.valueOf(parameter)};
      String formattedString = form.format(params);
      throw new OrderInquiryListAPIException(formattedString);
    }
  }
    
  /**
   * This method returns true iff the supplier requires a CV number and the current user is
   * neither an enterprise CSR nor a partner CSR of this supplier.
   */
  public boolean isCVNumberRequiredForCurrentUserAndSupplier(Long supplierKey) throws ICCException {
    IPartnerMgrAPI iPartnerMgrAPI = (IPartnerMgrAPI)OMWrapper.getObjectByName("com.selnolia.api.apps.profileMgr.partnerMgr.IPartnerMgrAPI");
    User currentUser = CommerceUtils.getCurrentUser();
    Long userPartnerKey = currentUser.getPartnerKey();
    Long userRootPartnerKey = iPartnerMgrAPI.getRootPartnerKey(userPartnerKey);
    // Roles are matched as substrings of the roles string, so any role name that contains these
    // texts also exempts the user.
    String roles = currentUser.getRoles();
    
    boolean checkRequired = true;
    if (roles.indexOf("Enterprise.CustomerServiceRepresentative") != -1) {
      checkRequired = false;
    }

    // A partner customer service user is exempt only for suppliers equal to that user's root
    // partner, not for other suppliers.
    if (roles.indexOf("Partner.CustomerServiceRepresentative") != -1 && userRootPartnerKey.equals(supplierKey)) {
      checkRequired = false;
    }
    
    // For users who are not exempt, the supplier's own setting from IOrderPaymentHelper decides.
    if (checkRequired) {
      IOrderPaymentHelper orderPaymentHelper = (IOrderPaymentHelper) OMWrapper.getObject(IOrderPaymentHelper.class);
      if(orderPaymentHelper.isCVNumberRequiredForPartner(supplierKey)) {
          return true;
      } else {
          return false;
      }
    } else {
        return false;
    }
 }
    
  /**
   * Reads the map stored under the prefix plus the header key. It is null when
   * setCVNumberInSession has not run for that header in this session.
   */
  public Map getCVNumberFromSession(IRdOILHeader header) {
    String sessionKey = CV_NUMBER_SESSION_KEY_PREFIX + header.getOILHeaderKey();
    SelnoliaSession session = SelnoliaAppEnv.getCurrentSession();
    return (Map) session.getAttribute(sessionKey);
  }
  
  /**
   * Stores the map under the same per-header attribute and replaces any earlier map, so callers
   * must pass the full set of numbers.
   */
  public void setCVNumberInSession(IRdOILHeader header, Map map) {
    String sessionKey = CV_NUMBER_SESSION_KEY_PREFIX + header.getOILHeaderKey();
    SelnoliaSession session = SelnoliaAppEnv.getCurrentSession();
    session.setAttribute(sessionKey, map);
  }

  /**
   * A missing date is always an error. With isChange true, an existing date is accepted without
   * being compared to today.
   */
  protected boolean checkCCExpirationDate(IOrderInquiryListPresentation opBean, OILPaymentBean oilPaymentBean, boolean isChange, int indexForLogging) throws ICCException  {
    boolean isValid = true;
    // The position passed in ties this error to the same payment index that
    // validatePaymentFieldsEx uses.
    if(oilPaymentBean.getPaymentExpirationDate() == null) {
        processParameterizedValidationError(opBean, "PaymentExpirationDate_null_", "CMGT_ORDERS_INVALID_EXPIRATION_DATE", indexForLogging);
        isValid = false;
      } else {
        if(isChange != true) {
          Timestamp expDate = oilPaymentBean.getPaymentExpirationDate();
          // As a simple check, only allow cards that expire in the
          // current month or later
          isValid = isExpDateValid(expDate);
          if(isValid == false) {
            processParameterizedValidationError(opBean, "PaymentExpirationDate_invalid_", "CMGT_ORDERS_INVALID_EXPIRATION_DATE", indexForLogging);
          }
        }
      }

      return isValid;
  }
  
  /**
   * Compares year, then month, in the default calendar, and ignores the day. For any current year
   * Y and month M, an expiry in month M of year Y passes, month M-1 of Y fails, and any month of
   * Y+1 passes.
   */
  protected boolean isExpDateValid(Timestamp expDate) {
    Timestamp curDate = new Timestamp(System.currentTimeMillis());
    Calendar curCal = Calendar.getInstance();
    Calendar expCal = Calendar.getInstance();
    curCal.setTime(curDate);
    expCal.setTime(expDate);
    int expYear = expCal.get(Calendar.YEAR);
    int curYear = curCal.get(Calendar.YEAR);
    int expMonth = expCal.get(Calendar.MONTH);
    int curMonth = curCal.get(Calendar.MONTH);
    if(expYear > curYear) {
      return true;
    } else if(expYear < curYear) {
      return false;
    } else {
      if(expMonth < curMonth) {
        return false;
      } else {
        return true;
      }
    }
  }

  /**
   * Returns only the flag from validateHeaderFieldsEx.
   */
  public boolean validateHeaderFields(IOrderInquiryListPresentation opBean, boolean isChange, boolean doCreditCardAuth) throws ICCException  {
    OILValidation validation = validateHeaderFieldsEx(opBean, isChange);
    return validation.result;
  }
  
  /**
   * Visits headers in list order and skips those without orderable major lines. It stops at the
   * first invalid header and reports that header's supplier name. A header with a null supplier
   * key ends validation at once as invalid.
   */
  public OILValidation validateHeaderFieldsEx(IOrderInquiryListPresentation opBean, boolean isChange) throws ICCException  {
    // Loop through all the headers (we need to do the payment on each header)
    Iterator iter = ((OrderInquiryListBean)cartBean).getOILHeaderIterator();
    while (iter.hasNext()) {
      OILHeaderBean oilh = (OILHeaderBean)iter.next();
      
      // Only validate headers that has lines in them.
      Long headerSupKey = oilh.getSupplierKey();
      if (headerSupKey == null) {
        // Shouldn't happen, get out
        return (new OILValidation(false, "Header has no supplier key"));
      }
      
      // Headers whose supplier has no orderable major lines are neither validated nor reported, so
      // their addresses and payments may be left incomplete.
      if (!getMajorOrderableLines(headerSupKey).hasNext()) {
        continue;
      }
      
      //validate the header
      boolean isValid = validateHeaderFields_HeaderEx(opBean, oilh, isChange).result;
      // Later headers are not checked once one fails, so the presentation bean holds only the
      // first failing header's errors.
      if (isValid == false) {
        log.debug("Header for supplier " + oilh.getSupplierName() + " is invalid.");
        Object[] supplierName = { oilh.getSupplierName() };
        MessageFormat form = new MessageFormat(ordersResBundle.getString( "CMGT_ORDERS_SUPPLIER_HEADER_INVALID"));
        String formattedString = form.format(supplierName);
        return (new OILValidation(false, formattedString));
      }
    }    
    return (new OILValidation(true, ""));
  }
  
  public OILValidation validateHeaderFields_HeaderEx(IOrderInquiryListPresentation opBean, IAccOILHeader ohBean, boolean isChange) throws ICCException  {
    boolean isValid = true;
    String attr = null;
    
    // Payment fields are checked without a presentation bean, for a bill-only edit, or for a full
    // edit. A ship-only or sold-only edit skips them.
    if (opBean == null || opBean.isBillInfoOnly() || (!opBean.isShipInfoOnly() && !opBean.isBillInfoOnly() && !opBean.isSoldInfoOnly()))      {
       isValid = validatePaymentFields(opBean, (OILHeaderBean)ohBean, isChange);      
    }
     
    // Other fields and addresses are always checked, and both run even when payment already
    // failed, so all their errors are recorded.
    boolean isOtherFieldsValid = validateOtherFieldsEx(opBean, (OILHeaderBean)ohBean).result;    
    boolean isAddressValid = validateHeaderAddressesEx(opBean, (OILHeaderBean)ohBean).result;
    
    if(isAddressValid == false || isOtherFieldsValid == false)  {
      isValid = false;
    }
    
    // setValid reflects this header alone. validateAllEx later overwrites it with the combined
    // result.
    if(opBean != null) {
      opBean.setValid(isValid);
    }

    return (new OILValidation(isValid, ""));
  }  
  
  /**
   * Return the shipping charges for current cart
   * will give the total charge cost for current order
  */
  public BigDecimal calculateShipping(BigDecimal subtotal) throws ICCException  {
    OrderInquiryListBean oilBean = (OrderInquiryListBean)cartBean;
    IOILShippingCosts oilShippingCosts = (IOILShippingCosts) OMWrapper.getObjectByName("com.selnolia.apps.orderMgmt.oil.bizAPI.OILShippingCosts");
    // Shipping for the whole list is priced against the first header only, through
    // OILShippingCosts.
    IAccOILHeader firstHeader = getFirstHeader();
    BigDecimal totalShip = oilShippingCosts.getShippingCosts(subtotal, this, firstHeader);
    return totalShip;
  }
  
  public BigDecimal calculateShipping(BigDecimal subtotal, Long supKey) throws ICCException {
    OrderInquiryListBean oilBean = (OrderInquiryListBean)cartBean;
    IOILShippingCosts oilShippingCosts = (IOILShippingCosts) OMWrapper.getObjectByName("com.selnolia.apps.orderMgmt.oil.bizAPI.OILShippingCosts");
    // The header is found by supplier int value. If none matches, null is passed on to the
    // shipping cost object.
    IAccOILHeader supplierHeader = getHeaderForSupplier(supKey.intValue());
    BigDecimal totalShip = oilShippingCosts.getShippingCosts(subtotal, this, supplierHeader);
    return totalShip;
  }

  /*
   * Returns the sales tax for the current cart
   * Note that this is sales tax as opposed to the absolute tax.
   */
  public BigDecimal calculateTax(BigDecimal subtotal, boolean doExternalTax) throws ICCException
  {
    // Tax for the whole list uses the first header's taxable flag and addresses.
    OILHeaderBean ohBean = (OILHeaderBean) getFirstHeader();
    BigDecimal tax = calculateTax(subtotal, doExternalTax, ohBean);

    return tax;
  }

  /**
   * Takes the state code of the ship-to address found by getAddress, with restored addresses
   * first, and gives that state's shipping percentage, or null when no rate exists for the state.
   */
  protected BigDecimal getShippingRate(IRdOILHeader header) throws ICCException
  {
    IRdOrderAddress shipAddress = getAddress(header, new Long(2L));
    IRdShippingCosts iRdShippingCosts = OILUtils.getStateShippingRate(shipAddress.getStateCode());

    if (iRdShippingCosts != null)
    {
      return iRdShippingCosts.getPercent();
    }

    return null;
  }

  /**
   * Tax for a supplier is figured from that supplier's header. If no header matches, null is
   * passed on as the header.
   */
  public BigDecimal calculateTax(BigDecimal subtotal, boolean doExternalTax, Long supKey) throws ICCException  {
    IAccOILHeader ohBean = getHeaderForSupplier(supKey.intValue());
    BigDecimal tax = calculateTax(subtotal, doExternalTax, ohBean);
    return tax;
  }
  
  /**
   * Only a taxable flag of exactly "Y" produces tax, and any other value, null included, gives
   * zero. The external tax system is used only when both the business rule and doExternalTax are
   * true, and then the whole list bean is sent, not the header.
   */
  protected BigDecimal calculateTax(BigDecimal subtotal, boolean doExternalTax, IRdOILHeader header) throws ICCException  {
    IOILTaxes oilTax = (IOILTaxes) OMWrapper.getObjectByName("com.selnolia.apps.orderMgmt.oil.bizAPI.OILTaxes");
    String taxable = header.getTaxable();
    if(taxable != null && taxable.compareTo("Y") == 0) {
      BigDecimal totalTax = null;
      if(LegacyPreferences.getBoolean("BusinessRule.C3_Orders.useExternalTaxSystem") && doExternalTax ) {
        OrderInquiryListBean oBean = (OrderInquiryListBean)cartBean;
        totalTax = oilTax.getTaxFromExternalSystem(subtotal, oBean);
      } else {
        totalTax = oilTax.getTax(subtotal, this, header);
      }

      return totalTax;
    }
    return new BigDecimal(0);
  }

  /**
   * Follows the same rule, but with a taxable flag and address supplied by the caller instead of a
   * header.
   */
  public BigDecimal calculateTax(BigDecimal subtotal, boolean doExternalTax, String taxable, OrderAddressBean addressBean) throws ICCException  {
    IOILTaxes oilTax = (IOILTaxes) OMWrapper.getObjectByName("com.selnolia.apps.orderMgmt.oil.bizAPI.OILTaxes");
    if(taxable != null && taxable.compareTo("Y") == 0) {
      BigDecimal totalTax = null;
      if(LegacyPreferences.getBoolean("BusinessRule.C3_Orders.useExternalTaxSystem") && doExternalTax ) {
        OrderInquiryListBean oBean = (OrderInquiryListBean)cartBean;
        totalTax = oilTax.getTaxFromExternalSystem(subtotal, oBean);
      } else {
        totalTax = oilTax.getTax(subtotal, addressBean);
      }

      return totalTax;
    }
    return new BigDecimal(0);
  }

  /**
   * Works like getShippingRate: the state code of the ship-to address selects a tax percentage, or
   * null when none exists.
   */
  protected BigDecimal getTaxRate(IRdOILHeader header) throws ICCException
  {
    IRdOrderAddress shipAddress = getAddress(header, new Long(2L));
    IRdTaxes iRdTaxes = OILUtils.getStateTaxRate(shipAddress.getStateCode());

    if (iRdTaxes != null)
    {
      return iRdTaxes.getPercent();
    }
    return null;
  }

  // returns the total converted from euros into the local currency when the
  // euro currency code (24) and an EU locale are used, otherwise the plain total
  public BigDecimal getTotalAmountInLocalEuropeanCurrency(Long cKey) throws ICCException {
    // getTotal comes from the superclass. The supplier overload below uses this class's
    // getTotal(Long).
    BigDecimal subtotal = getTotal();
    return getTotalAmountInLocalEuropeanCurrencyGivenSubTotal(cKey, subtotal);
  }

  public BigDecimal getTotalAmountInLocalEuropeanCurrency(Long cKey, Long supKey) throws ICCException {
    BigDecimal subtotal = getTotal(supKey);
    return getTotalAmountInLocalEuropeanCurrencyGivenSubTotal(cKey, subtotal);
  }

  /**
   * Example: subtotal 100 and shipping 10 give ta 110. With cKey 24, an EU locale and a from-euro
   * factor of 2, the result is 220. A null factor leaves 110, and any cKey other than 24 returns
   * 110.
   */
  protected BigDecimal getTotalAmountInLocalEuropeanCurrencyGivenSubTotal(Long cKey, BigDecimal subtotal) throws ICCException {
    // Taxable is passed as null, so this tax is zero and the total is the subtotal plus the first
    // header's shipping.
    BigDecimal tt = calculateTax(subtotal, false, null, null);

    BigDecimal tax_shipping = (tt).add(calculateShipping(subtotal));

    BigDecimal ta = subtotal.add(tax_shipping);

    if(ta == null) return new BigDecimal(0);
    // A null cKey is treated like 24 and goes on to the locale checks.
    if ( (cKey != null) &&
         (cKey.intValue() != 24)) {
      return ta;
    }

    // get from user local
    if ( !OILUtils.isEULocale() ) return ta;

    // With no currency bean for the locale, the amount is returned unconverted.
    LightWeightCurrencyBean lwc = OILUtils.getCurrencyBeanForCurrentLocale();

    if ( lwc == null ) return ta;

    BigDecimal tef = lwc.getFromEuroFactor();
    BigDecimal ret = ta;
    if ( tef != null ) {
      ret = ta.multiply(tef);
    }
    return ret;
  }

  // returns zero if a non EU currency is given
  public BigDecimal getTotalAmountInEuros(Long cKey) throws ICCException {
    // Same total as above, but converted into euros instead of from them.
    BigDecimal subtotal = getTotal();
    return getTotalAmountInEurosGivenSubTotal(cKey, subtotal);
  }

  public BigDecimal getTotalAmountInEuros(Long cKey, Long supKey) throws ICCException {
    BigDecimal subtotal = getTotal(supKey);
    return getTotalAmountInEurosGivenSubTotal(cKey, subtotal);
  }

  /**
   * Loads the currency bean for cKey. A currency without the euro flag gives zero, and otherwise
   * the total is multiplied by the to-euro factor. For example, 110 with a factor of 0.5 gives 55.
   */
  protected BigDecimal getTotalAmountInEurosGivenSubTotal(Long cKey, BigDecimal subtotal) throws ICCException {
    BigDecimal tt = calculateTax(subtotal, false, null, null);

    BigDecimal tax_shipping = (tt).add(calculateShipping(subtotal));

    BigDecimal ta = subtotal.add(tax_shipping);

    if(ta == null) return new BigDecimal(0);

    // The currency bean is restored by key on every call, so nothing is cached between calls.
    LightWeightCurrencyBean lwc = (LightWeightCurrencyBean)OMWrapper.getObjectByName("com.selnolia.bean.simple.LightWeightCurrencyBean");
    lwc.setCurrencyKey(cKey);
    lwc.restore();

    if ( !lwc.getEuroFlag() ) {
      OILUtils.logVerbose("Non EU currency code entered");
      return new BigDecimal(0);
    }

    BigDecimal tef = lwc.getToEuroFactor();
    BigDecimal ret = ta.multiply(tef);

    return ret;
  }

  /**
   * The list bean itself is given back, not a copy, so changes through it change this list.
   */
  public IAccOrderInquiryList getAccOrderInquiryList() {
    OrderInquiryListBean oBean = (OrderInquiryListBean)cartBean;
    return oBean;
  }

  public int getNumHeaders() {
    OrderInquiryListBean oBean = (OrderInquiryListBean)cartBean;
    return oBean.getOILHeaderCount();
  }

  /**
   * Linear search that compares supplier keys by int value and gives the first match, or null when
   * there is none.
   */
  public IAccOILHeader getHeaderForSupplier(int supplier) {
    Iterator iter = ((OrderInquiryListBean)cartBean).getOILHeaderIterator();
    while (iter.hasNext()) {
      OILHeaderBean oilh = (OILHeaderBean)iter.next();
      if(oilh.getSupplierKey().intValue() == supplier) {
        return oilh;
      }
    }
    return null;
  }
  
  /**
   * Gives the header at the start of the iterator. With no headers, Iterator.next throws
   * NoSuchElementException.
   */
  public IAccOILHeader getFirstHeader() {
    Iterator iter = ((OrderInquiryListBean)cartBean).getOILHeaderIterator();
    return (IAccOILHeader)iter.next();
  }

  protected void ensureNoCartKeyInSessionForAU() throws OrderInquiryListAPIException {
    SelnoliaSession session = SelnoliaSession.getCurrentSession();
    // If user is AU, and it already has an inquirylistkey in the session, throw an error.
    // The user counts as AU if the session is direct and anonymous, if the default user is
    // being used, or if the current user can punch in.
    if ( (session.isDirect() && session.isAnonymous()) || ((User.getCurrentUser() == null) && (System.getProperty("defaultUser") != null)) || User.getCurrentUser().canPunchIn()) {
      // Any stored key means this session already created or opened a list, so a second create is
      // refused with the retrieve-failure message.
      Long currentCartKey = (Long) session.getAttribute("AU_CartKey");
      if (currentCartKey != null) {
        throw new OrderInquiryListAPIException(ordersResBundle.getString( "CMGT_ORDERS_RETRIEVE_FAILURE"));
      }
    }
  }

  /**
   * Any value in the "skipensureValidCartKeyInSessionForAU" attribute turns the check off. Only
   * direct anonymous sessions are checked; default-user and punch-in sessions are not. Example:
   * stored key 5 with requested key 6 throws, and 5 with 5 passes.
   */
  protected void ensureValidCartKeyInSessionForAU(Long ck) throws OrderInquiryListAPIException {
    SelnoliaSession session = SelnoliaSession.getCurrentSession();
    String skip = null;
    skip = (String) session.getAttribute("skipensureValidCartKeyInSessionForAU");
    // An anonymous user may only access the list whose key is stored in the session
    if (skip == null && (session.isDirect() && session.isAnonymous())) {
      Long currentCartKey = (Long) session.getAttribute("AU_CartKey");
      // A missing stored key also fails, so an anonymous session cannot open any list before it
      // has created one.
      if ((currentCartKey == null) || (currentCartKey.longValue() != ck.longValue())) {
        throw new OrderInquiryListAPIException(ordersResBundle.getString( "CMGT_ORDERS_RETRIEVE_FAILURE"));
      }
    }
  }

  protected void setCartKeyInSessionForAU(Long ck) {
    // The key is stored under the same conditions that ensureNoCartKeyInSessionForAU tests, and it
    // overwrites any earlier key.
    SelnoliaSession session = SelnoliaSession.getCurrentSession();

    // If user is AU, store key in session under "AU_CartKey"
      if( (session.isDirect() && session.isAnonymous()) || ((User.getCurrentUser() == null) && (System.getProperty("defaultUser") != null)) || User.getCurrentUser().canPunchIn())
      session.setAttribute("AU_CartKey", ck);
  }

  /**
   * After the base copy, makes sure this list has a header for the source line's supplier, adding
   * one filled from the cached profile if needed. It then copies the order-specific fields, a new
   * copy of the line's own ship-to address, the option code, and each pickup option as a new bean.
   */
  protected void copyLineItem(LineItemBean copyFrom, LineItemBean copyTo) throws InquiryListAPIException {
    try {
      super.copyLineItem(copyFrom, copyTo);
      if(copyFrom.getSupplierKey() != null) {
        // try to get header for the supKey, if its not found, add it.
        IRdOILHeader iRdOILHeader = getHeaderForSupplier(copyFrom.getSupplierKey().intValue());
        if(iRdOILHeader == null) {
          // addNewHeader fills the header from the cached profile helpers, or from the list owner
          // when none is cached.
          iRdOILHeader = addNewHeader(copyFrom.getSupplierKey());
        }
      }

      OrderInquiryListLineItemBean orderLineCopyFrom = (OrderInquiryListLineItemBean) copyFrom;
      OrderInquiryListLineItemBean orderLineCopyTo = (OrderInquiryListLineItemBean)copyTo;

      orderLineCopyTo.setShippingMethodCode(orderLineCopyFrom.getShippingMethodCode());
      orderLineCopyTo.setMemo(orderLineCopyFrom.getMemo());
      orderLineCopyTo.setDeliveryDate(orderLineCopyFrom.getDeliveryDate());
      orderLineCopyTo.setRequestedDate(orderLineCopyFrom.getRequestedDate());
      orderLineCopyTo.setShipComplete(orderLineCopyFrom.getShipComplete());
      orderLineCopyTo.setSpecialInstructionsFlag(orderLineCopyFrom.getSpecialInstructionsFlag());

      // The line ship-to is copied into a new bean attributed to the current user, so keys of the
      // source address are not shared with the new line.
      OrderAddressBean addressFrom = orderLineCopyFrom.getOrderLineItemShipOrderAddressBean();
      if(addressFrom != null) {
        OrderAddressBean addressTo = OILBeanFactory.getNewOrderLineItemShipOrderAddressBean();
        Long userKey = CommerceUtils.getCurrentUserKey();
        // address type 4 = line ship to
        copyOneOrderAddressInfo(addressTo, addressFrom, 4, userKey);
        orderLineCopyTo.add(addressTo);
      }

      orderLineCopyTo.setLineOptionCode(orderLineCopyFrom.getLineOptionCode());
      // Each pickup option gets a fresh bean carrying only quantity, store and pickup date.
      Iterator iter = orderLineCopyFrom.getPickupOptionsIterator();
      while(iter.hasNext()){
        PickupOptionsBean oldbean = (PickupOptionsBean)iter.next();
        PickupOptionsBean newbean = (PickupOptionsBean) OMWrapper.getObjectByName("com.selnolia.bean.simple.PickupOptionsBean");
        newbean.setQuantity(oldbean.getQuantity());
        newbean.setStoreId(oldbean.getStoreId());
        newbean.setPickupDate(oldbean.getPickupDate());
        orderLineCopyTo.addPickupOptions(newbean);
      }
    } catch (ICCException e) {
      throw new OrderInquiryListAPIException(e);
    }
  }
  
  public IInquiryList duplicate(String newName) throws InquiryListAPIException {
    
    Long newOwner = null;
    if(CommerceUtils.isCurrentUserEnterprise())
    {
      // If current user is Enterprise, new cart owner will be owner of the duplicated object's owner.
      newOwner = cartBean.getOwnedBy();
    }
    else
    {
      newOwner = CommerceUtils.getCurrentUserKey();
    }
    
    // The superclass builds the new list and copies its lines. After that, header data is copied
    // by supplier.
    OrderInquiryList newOIL = (OrderInquiryList)super.duplicate(newName, newOwner);
    
    OrderInquiryListBean toBean = (OrderInquiryListBean)newOIL.getDataBean();
    OrderInquiryListBean fromBean = (OrderInquiryListBean)cartBean;
    // This list's header count decides how many headers are copied, counted from index 0 of this
    // list's headers.
    int numH = getNumHeaders();
    
    copyOILInfo(toBean, fromBean, numH, 0);
    
    return newOIL;
  }

  /**
  * Merges the headers and line items of the given list into
  * this list and saves it.
  */
  public IOrderInquiryList mergeIn(IOrderInquiryList newOIL) throws InquiryListAPIException {
    OrderInquiryListBean fromBean = (OrderInquiryListBean)newOIL.getDataInterface();
    OrderInquiryListBean toBean = (OrderInquiryListBean)cartBean;
    int numHeadersToCopy = newOIL.getNumHeaders();
    int numToH = getNumHeaders();
    // Headers are matched by supplier key. An incoming header whose supplier already has a header
    // here overwrites that header's payments, addresses and fields, and the other incoming headers
    // become new headers.
    copyOILInfo(toBean, fromBean, numHeadersToCopy, numToH);
    LineItemBean[] lineItems = newOIL.getLinesList();
    // Lines are added after the headers, and the merged list is saved before it is returned.
    addLineItems(lineItems);
    save();
    return this;
  }
  
  /**
   * For the first numHeadersToCopy headers of fromBean, by index, this finds the target header
   * with the same supplier, comparing int values, or creates and adds one. It then copies all
   * header data and points the header at toBean's cart key.
   */
  protected void copyOILInfo(OrderInquiryListBean toBean, OrderInquiryListBean fromBean, int numHeadersToCopy, int startHeaderIndex) throws InquiryListAPIException{
    Long toCartKey = toBean.getShoppingCartKey();
    for(int i = 0; i < numHeadersToCopy; i++) {
      try {
        // Index i runs over the source list's headers, so numHeadersToCopy must not be more than
        // the source list's header count.
        OILHeaderBean fromHeader = fromBean.getOILHeaderBean(i);
        OILHeaderBean toHeader = null;
        Iterator iter = toBean.getOILHeaderIterator();
        while (iter.hasNext()) {
          OILHeaderBean header = (OILHeaderBean)iter.next();
          if(header.getSupplierKey().intValue() == fromHeader.getSupplierKey().intValue()) {
            toHeader = header;
            break;
          }
        }
        
        // A new header from getNewHeaderBean gets no profile copy, so its whole content comes from
        // copyOneHeader.
        if (toHeader == null) {
          toHeader = getNewHeaderBean();
          toBean.add(toHeader);
        }
        
        copyOneHeader(fromHeader, toHeader);
        // Set after copying, so a new header belongs to the target list even though it was built
        // without a cart key.
        toHeader.setShoppingCartKey(toCartKey);
      } catch (ICCException e) {
        throw new InquiryListAPIException(e);
      }
    }
  }

  /**
   * The purpose of this method is don't bother re-initializing address objects
   * that already exist on the toHeader that has been passed in.  This
   * is important because, if the toHeader already exists on the list,
   * there may be stored key fields, which re-initializing the objects
   * would blank out.
   */
  public void copyOneHeader(IAccOILHeader fromHeader, IAccOILHeader toHeader)  throws ICCException {
    // supplierKey, paymentinformation, addresses
    OILPaymentBean toPaymentBean = null;
    OILPaymentBean fromPaymentBean = null;
    toHeader.setSupplierKey(fromHeader.getSupplierKey());
    toHeader.setTempSupplierName(fromHeader.getSupplierName());
    
    // Erase all payments from the existing header, then copy them in from the supplied header
    ListIterator iter = toHeader.getOILPaymentIterator();
    // Existing payments are erased before the source payments are added, so payments do not pile
    // up over repeated merges.
    while(iter.hasNext()) {
      OILPaymentBean paymentBean = (OILPaymentBean)iter.next();
      paymentBean.erase();
    }
    
    ListIterator fromOilPaymentIter = fromHeader.getOILPaymentIterator();
    Long userKey = CommerceUtils.getCurrentUserKey();
    while(fromOilPaymentIter.hasNext()) {
      // Each payment is a new bean. Only the listed fields are copied, and the CV number is not
      // among them.
      toPaymentBean = (OILPaymentBean) OMWrapper.getObject(OILPaymentBean.class);
      fromPaymentBean = (OILPaymentBean) fromOilPaymentIter.next();    
      
      
      toPaymentBean.setCreditCardHolderFirstName(fromPaymentBean.getCreditCardHolderFirstName());
      toPaymentBean.setCreditCardHolderMiddleName(fromPaymentBean.getCreditCardHolderMiddleName());
      toPaymentBean.setCreditCardHolderLastName(fromPaymentBean.getCreditCardHolderLastName());
      toPaymentBean.setCreditCardTypeString(fromPaymentBean.getCreditCardTypeString());
      toPaymentBean.setCreditCardType(fromPaymentBean.getCreditCardType());
      toPaymentBean.setOrderPaymentNumber(fromPaymentBean.getOrderPaymentNumber());
      toPaymentBean.setPaymentExpirationDate(fromPaymentBean.getPaymentExpirationDate());
      toPaymentBean.setPaymentTypeString(fromPaymentBean.getPaymentTypeString());
      toPaymentBean.setPaymentType(fromPaymentBean.getPaymentType());
      toPaymentBean.setPhoneNumber(fromPaymentBean.getPhoneNumber());
      toPaymentBean.setUserChargeAmount(fromPaymentBean.getUserChargeAmount());
      toPaymentBean.setPaymentAmount(fromPaymentBean.getPaymentAmount());
      toPaymentBean.setEmailAddress(fromPaymentBean.getEmailAddress());

      // A card bill-to address is copied into a new bean with generated keys and attributed to the
      // current user, and the payment is pointed at that new address key.
      IRdCreditCardBillOrderAddress billOrderAddress = (IRdCreditCardBillOrderAddress)fromPaymentBean.getCreditCardBillOrderAddressBean();
      if(billOrderAddress != null)  {
        IDataCreditCardBillOrderAddress addressBean = (IDataCreditCardBillOrderAddress) OMWrapper.getObject(CreditCardBillOrderAddressBean.class);
        addressBean.setAddressType(billOrderAddress.getAddressType());
        addressBean.setAddress1(billOrderAddress.getAddress1());
        addressBean.setAddress2(billOrderAddress.getAddress2());
        addressBean.setAddress3(billOrderAddress.getAddress3());
        addressBean.setUserTitleCode(billOrderAddress.getUserTitleCode());
        addressBean.setFirstName(billOrderAddress.getFirstName());
        addressBean.setLastName(billOrderAddress.getLastName());
        addressBean.setCompanyName(billOrderAddress.getCompanyName());
        addressBean.setMailStop(billOrderAddress.getMailStop());
        addressBean.setCity(billOrderAddress.getCity());
        addressBean.setPostalCode(billOrderAddress.getPostalCode());
        addressBean.setCounty(billOrderAddress.getCounty());
        addressBean.setStateCode(billOrderAddress.getStateCode());
        addressBean.setCountryCode(billOrderAddress.getCountryCode());
        addressBean.setRefNum(billOrderAddress.getRefNum());
        addressBean.setCreatedBy(userKey);
        addressBean.setUpdatedBy(userKey);
        addressBean.generateKeys();

        toPaymentBean.addCreditCardBillOrderAddress(addressBean);
        toPaymentBean.setAddressKey(addressBean.getAddressKey());
      }
      toHeader.addOILPayment(toPaymentBean);
    }
    
    // Header fields are copied as plain values, the taxable flag included, so the target header
    // follows the source's tax setting.
    toHeader.setContactRefNum(fromHeader.getContactRefNum());
    
    toHeader.setDeliveryDate(fromHeader.getDeliveryDate());
    toHeader.setEmailAddress(fromHeader.getEmailAddress());
    toHeader.setFirstName(fromHeader.getFirstName());
    toHeader.setLastName(fromHeader.getLastName());
    toHeader.setMemo(fromHeader.getMemo());
    
    toHeader.setPONumber(fromHeader.getPONumber());
    toHeader.setShipComplete(fromHeader.getShipComplete());
    toHeader.setShippingMethod(fromHeader.getShippingMethod());
    toHeader.setShippingMethodCode(fromHeader.getShippingMethodCode());
    
    toHeader.setTaxable(fromHeader.getTaxable());
    
    // A missing bill address bean is added, but its contents are not copied from the source header
    // here.
    OrderAddressBean toBillAddr = toHeader.getBillOrderAddressBean();
    if (toBillAddr == null) {
      toBillAddr = OILBeanFactory.getNewBillOrderAddressBean();
      ((OILHeaderBean)toHeader).add(toBillAddr);
    }

    OrderAddressBean toShipAddr = toHeader.getShipOrderAddressBean();
    if (toShipAddr == null) {
      toShipAddr = OILBeanFactory.getNewShipOrderAddressBean();
      ((OILHeaderBean)toHeader).add(toShipAddr);
    }

    // The source's ship and sold beans must exist, because their address type is read. Copying
    // into the target's existing bean keeps its stored keys.
    copyOneOrderAddressInfo(toHeader.getShipOrderAddressBean(), fromHeader.getShipOrderAddressBean(), fromHeader.getShipOrderAddressBean().getAddressType().intValue(), userKey);

   OrderAddressBean toSoldAddr = toHeader.getSoldOrderAddressBean();
    if (toSoldAddr == null) {
      toSoldAddr = OILBeanFactory.getNewSoldOrderAddressBean();
      ((OILHeaderBean)toHeader).add(toSoldAddr);
    }

    copyOneOrderAddressInfo(toHeader.getSoldOrderAddressBean(), fromHeader.getSoldOrderAddressBean(), fromHeader.getSoldOrderAddressBean().getAddressType().intValue(), userKey);
  }
  
  /**
   * For each major line with a supplier, copies that supplier header's ship-to into the line's own
   * ship-to, creating the bean if missing, as type 4 attributed to user to. Minor lines are
   * skipped.
   */
  public void setAddressesForAllLines(Long to) throws ICCException {
    ListIterator list = getAllLineItems();
    while(list.hasNext())  {
      OrderInquiryListLineItem line = (OrderInquiryListLineItem)list.next();
      if(!line.isMajorLine()) {
        continue;
      }
      
      Long supplierKey = line.getDataBean().getSupplierKey();
      if (supplierKey != null) {
        OILHeaderBean oilh = (OILHeaderBean)getHeaderForSupplier(supplierKey.intValue());
        setLineItemAddress((OrderInquiryListLineItemBean)line.getDataBean(), to, oilh);
      }
    }
  }
  
  /**
   * Creates the line's ship-to bean when it is missing, then overwrites it from the header's
   * ship-to. A null header ship-to blanks the line address.
   */
  protected void setLineItemAddress(OrderInquiryListLineItemBean orderLine, Long userKey, OILHeaderBean ohBean) throws ICCException {
    OrderAddressBean oab = orderLine.getOrderLineItemShipOrderAddressBean();
    if(oab == null) {
      oab = OILBeanFactory.getNewOrderLineItemShipOrderAddressBean();
      orderLine.add(oab);
    }
    
    OrderAddressBean shipBean = ohBean.getShipOrderAddressBean();
    copyOneOrderAddressInfo(oab, shipBean, 4, userKey);
  }
  
  /**
   * Always sets the creator, updater and type. With a source, all fields are copied, including
   * names, title, company and reference. With a null source, the text fields are blanked, but
   * title, state and country stay as they were.
   */
  protected void copyOneOrderAddressInfo(OrderAddressBean addressTo, OrderAddressBean addressFrom, int type, Long userKey) throws ICCException {
    addressTo.setUpdatedBy(userKey);
    addressTo.setCreatedBy(userKey);
    addressTo.setAddressType(new Long(type));
    
    if(addressFrom != null)  {
      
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
    else {
      // These are empty strings, not null, so non-empty checks such as the Address1 and City
      // validation fail on them.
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
   * Note that the "userKey" parameter is also the "createdBy" parameter.
   */
  protected void copyOneAddressInfo(OrderAddressBean addressTo, IRdAddress addressFrom, int type, Long userKey) throws ICCException {
    // Copies only location fields from an address-book address, and callers then set names and
    // company. With a null source, text fields are blanked and the state code, country string and
    // country code are cleared.
    addressTo.setUpdatedBy(userKey);
    addressTo.setCreatedBy(userKey);
    addressTo.setAddressType(new Long(type));
    
    if(addressFrom != null)  {
      addressTo.setAddress1(addressFrom.getAddress1());
      addressTo.setAddress2(addressFrom.getAddress2());
      addressTo.setAddress3(addressFrom.getAddress3());
      
      addressTo.setMailStop(addressFrom.getMailStop());
      addressTo.setCity(addressFrom.getCity());
      addressTo.setPostalCode(addressFrom.getPostalCode());
      addressTo.setCounty(addressFrom.getCounty());
      addressTo.setStateCode(addressFrom.getStateCode());
      addressTo.setCountryCode(addressFrom.getCountryCode());
    }
    else {
      addressTo.setAddress1("");
      addressTo.setAddress2("");
      addressTo.setAddress3("");
      addressTo.setMailStop("");
      addressTo.setCity("");
      addressTo.setPostalCode("");
      addressTo.setCounty("");
      addressTo.setStateCode(null);
      addressTo.setCountry("");
      addressTo.setCountryCode(null);
    }
  }

  /**
   * The supplier key does not narrow the result: this gives the discount for the whole list.
   */
  public BigDecimal getCartTotalDiscount(Long supKey) throws InquiryListAPIException {
    return getCartTotalDiscount();
  }

  /**
   * Like getCartTotalDiscount(Long), this gives the ship discount for the whole list whatever
   * supplier is given.
   */
  public BigDecimal getCartTotalShipDiscount(Long supKey) throws InquiryListAPIException {
    return getCartTotalShipDiscount();
  }
  
  /**
   * We have to change the owner, the profile information on the headers
   * for the new owner, and the address of all lines that have their own
   * ship-to address.
   */
  public void changeOwner(Long from, Long to) throws InquiryListAPIException {
    // Steps run in order: the list owner is changed, header profile data is replaced, line
    // addresses are overwritten, and the owner is set on the bean. Any exception stops the change
    // and is thrown; steps already done are kept.
    try {
      // Runs first, so its effect stays even if a later step throws.
      changeListOwner(from, to);
      IUserMgrAPI iUserMgrAPI = (IUserMgrAPI)OMWrapper.getObjectByName("com.selnolia.api.apps.profileMgr.userMgr.IUserMgrAPI");
      // The new owner's partner then decides company names and, through each header's supplier,
      // which payment is set up again.
      IAccUserContactHelper userBeanHelper = iUserMgrAPI.getUserContactHelper(to, false);
      IAccUserContact userBean = userBeanHelper.getIAccDataBean();
      
      IPartnerMgrAPI iPartnerMgrAPI =  (IPartnerMgrAPI)OMWrapper.getObjectByName("com.selnolia.api.apps.profileMgr.partnerMgr.IPartnerMgrAPI");
      IRdPartnerHelper partnerBean =  iPartnerMgrAPI.getPartnerHelper(userBean.getPartnerKey());
      
      copyProfileInfoOnChangeOwner(userBeanHelper, partnerBean);
      // Only lines that already have their own ship-to are overwritten. Lines without one are left
      // alone.
      overwriteAllExistingLineItemAddresses(to);
      getAccOrderInquiryList().setOwnedBy(to);
    }
    catch(InquiryListAPIException ilExp) {
      // API exceptions pass through unchanged, and every other exception, runtime ones included,
      // is wrapped.
      throw ilExp;
    }
    catch(Exception iccExp) {
      throw new OrderInquiryListAPIException(iccExp);
    }
  }

  /**
   * Unlike setAddressesForAllLines, a line without its own ship-to address does not get one. Minor
   * lines and lines without a supplier are skipped.
   */
  protected void overwriteAllExistingLineItemAddresses(Long userKey) throws OrderInquiryListAPIException {
    try {
      ListIterator iter = getAllLineItems();
      while(iter.hasNext()) {
        OrderInquiryListLineItem line = (OrderInquiryListLineItem)iter.next();
        if(!line.isMajorLine()) {
          continue;
        }
        
        Long supplierKey = line.getDataBean().getSupplierKey();
        if (supplierKey != null) {
          OrderInquiryListLineItemBean lineBean = (OrderInquiryListLineItemBean)line.getDataBean();
          OrderAddressBean shipAddressBean = lineBean.getOrderLineItemShipOrderAddressBean();
          // For a line with its own address, the header for its supplier must exist, because its
          // ship-to is read directly.
          if(shipAddressBean != null) {
            OILHeaderBean oilHeader = (OILHeaderBean)getHeaderForSupplier(supplierKey.intValue());
            OrderAddressBean shipBean = oilHeader.getShipOrderAddressBean();
            copyOneOrderAddressInfo(shipAddressBean, shipBean, 4, userKey);
          }
        }
      }
    } catch(ICCException e) {
      throw new OrderInquiryListAPIException(e);
    }
  }

  /**
   * Requires OPEN status, no coupons, at least one line, and no invalid or expired configuration.
   * Every product or external product line that is a major line or a configuration minor line must
   * also have a list price. The first failing check returns false.
   */
  public boolean isConvertibleToQuote() throws ICCException {
    Long oilStatus = getDataBean().getCartStatusCode();
    if(!oilStatus.equals(ICartStatusConstants.OPEN)) {
      return false;
    }
    
    if(hasCoupons()) {
      return false;
    }
    
    int liCount = getLineItemCount();
    if (liCount <= 0) {
      return false;
    }
    
    if(containsInvalidOrExpiredConfiguration()) {
      return false;
    }

    ListIterator iter = getAllLineItems();
    while(iter.hasNext()) {
      OrderInquiryListLineItem line = (OrderInquiryListLineItem)iter.next();
      // Lines of other kinds, and minor lines outside configurations, may lack a list price
      // without blocking conversion.
      if ((line.isProduct() || line.isExternalProduct()) && (line.isMajorLine() || line.isMinorLineOfConfiguration())) {
        BigDecimal listPrice = line.getDataBean().getListPrice();
        if (listPrice == null) {
          return false;
        }
      }
    }
    
    return true;
  }

  /**
   * Same checks as isConvertibleToQuote, but without the list price requirement.
   */
  public boolean isConvertibleToRFQ() throws ICCException {
    Long oilStatus = getDataBean().getCartStatusCode();
    if(!oilStatus.equals(ICartStatusConstants.OPEN)) {
      return false;
    }
    
    if(hasCoupons()) {
      return false;
    }
    
    int liCount = getLineItemCount();
    if (liCount <= 0) {
      return false;
    }
    
    if(containsInvalidOrExpiredConfiguration()) {
      return false;
    }

    return true;
  }
  
  protected void setMandatoryLineItemFields(Hashtable params, LineItemBean lineBean) throws ICCException {
    OrderInquiryListLineItemBean liBean = (OrderInquiryListLineItemBean)lineBean;
    OrderInquiryListLineItem orderInquiryListLineItem = (OrderInquiryListLineItem)getLineItem(liBean);
    
    // The wrapper is built before the superclass fills the bean, and it receives the bean's
    // supplier key only after all fields are set.
    super.setMandatoryLineItemFields(params, liBean);
    String sku = liBean.getSKU();
    Long lineType = lineBean.getLineType();
    // Product details are copied only for a line with a SKU whose type is null or PRODUCT, and
    // they feed the temporary display fields.
    if(sku != null &&  (lineType == null || lineType.compareTo(ICommerceConstants.PRODUCT) == 0)) {
      // Set some stuff here from product bean and line bean since the UI needs it for EDDs
      try {
        IBizProduct skuBean = CommerceUtils.getBizProduct(sku);
        if(skuBean != null) {
          IAccProduct iAccProduct = skuBean.getIAccProduct();
          liBean.setTempName(iAccProduct.getName());
          liBean.setTempCatalogDescription(iAccProduct.getDescription());
          liBean.setTempServiceFlag( skuBean.getServiceFlag());
          liBean.setTempServiceMaintenanceModelKey(skuBean.getServiceMaintenanceModelKey());
          liBean.setTempUnitOfMeasureCode(skuBean.getUnitOfMeasureCode());
          liBean.setTempPickupableFlag(skuBean.getPickupableFlag());
          liBean.setTempShippableFlag(skuBean.getShippableFlag());
        }
      } catch(Exception ce) {
        // the product details are optional, so go on without them
      }
    }
    orderInquiryListLineItem.setSupplierKey(liBean.getSupplierKey());
  }
  
  /**
   * Ship discounts are joined to the pricing discounts so both go through one loop. Records are
   * stored when their type matches an enabled flag. When the pricing vector is null, nothing is
   * stored, ship discounts included, and null is returned.
   */
  public OrderDiscountLogListBean copyPricingDiscountsToOrderDiscounts(boolean bStoreCartLevelDiscounts, boolean bStoreLineLevelDiscounts, boolean bStoreDiscountErrors) throws ICCException {
    OrderDiscountLogListBean orderDiscountList = null;
    Vector pricingDiscounts = super.getDiscountVector();
    Vector shipDiscount = super.getShipDiscountVector();
    // A null ship discount vector would make addAll throw, so the superclass must supply a vector
    // whenever pricing discounts exist.
    if(pricingDiscounts != null) {
      pricingDiscounts.addAll(shipDiscount);
    }
    
    if(pricingDiscounts != null) {
    	
      orderDiscountList = (OrderDiscountLogListBean)OMWrapper.getObjectByName("com.selnolia.bean.simple.OrderDiscountLogListBean");
      
      int noDiscounts = pricingDiscounts.size();
      for(int i=0; i<noDiscounts; i++) {
        PricingActionRecord pricingDiscount = (PricingActionRecord)pricingDiscounts.get(i);
        if(pricingDiscount != null) {
          int discountType = pricingDiscount.getDiscountType();
          // discount types: 0 = cart level, 1 = line level, 2 = failure
          if((discountType == 0 && bStoreCartLevelDiscounts) ||
             (discountType == 1 && bStoreLineLevelDiscounts) ||
             (discountType == 2 && bStoreDiscountErrors)) {
            
            // Each chosen record becomes a new log row with a generated key, tied to this cart and
            // the current user. Amounts are rounded to list price precision.
            OrderDiscountLogBean orderDiscount = (OrderDiscountLogBean)OMWrapper.getObjectByName("com.selnolia.bean.simple.OrderDiscountLogBean");
            orderDiscount.generateKeys();
            orderDiscount.setPricingRuleKey(new Long(pricingDiscount.getRuleKey()));
            orderDiscount.setIsCouponRule(new Boolean(pricingDiscount.getIsCoupon()));
            orderDiscount.setRuleName(pricingDiscount.getRuleName());         
            orderDiscount.setRuleType(new Long(pricingDiscount.getRuleType()));     
            orderDiscount.setRuleCategory(new Long(pricingDiscount.getRuleCategory()));
            orderDiscount.setDiscountAmountFlatfee(CommerceUtils.roundDecimalToListPricePrecision(new BigDecimal(pricingDiscount.getFlatFee())));
            orderDiscount.setIsFlatfeeFlag(new Boolean(pricingDiscount.getIsFlatFee()));
            orderDiscount.setCouponID(pricingDiscount.getCouponID());
            orderDiscount.setTargetSku(pricingDiscount.getSku());
            orderDiscount.setDiscountAmountAbs(CommerceUtils.roundDecimalToListPricePrecision(new BigDecimal(pricingDiscount.getAbsoluteDiscount())));
            orderDiscount.setDiscountAmountPercent(CommerceUtils.roundDecimalToListPricePrecision(new BigDecimal(pricingDiscount.getPercentDiscount())));
            orderDiscount.setUserKey(CommerceUtils.getCurrentUserKey());
            orderDiscount.setShoppingCartKey(getKey());
            orderDiscount.setDiscountType(new Long(pricingDiscount.getDiscountType()));           
            orderDiscount.setRuleDescription(pricingDiscount.getRuleDescription());
            orderDiscount.setQuantity(new Long(pricingDiscount.getQuantityAppliedTo()));
            orderDiscount.setRuleNotExecutedMessage(pricingDiscount.getErrorString());
            orderDiscount.setIsAbsoluteFlag(new Boolean(pricingDiscount.getIsAbsolute()));           
            orderDiscount.setCreatedBy(CommerceUtils.getCurrentUserKey());
            orderDiscount.setUpdatedBy(CommerceUtils.getCurrentUserKey());
            orderDiscountList.add(orderDiscount);
          }
        }        
      }
    }
    
    // The whole list is persisted in one call after the loop, so an empty list bean is also
    // persisted when no record matches.
    if (orderDiscountList != null) {
      orderDiscountList.persist();
    }
    
    return orderDiscountList;
  }

  public Vector getSavedDiscounts() {
    // Uses rule category 10 by default.
    return getSavedDiscounts(new Long(10L));
  }

  /**
   * Restores at most 125 logged discounts for this cart and rule category and rebuilds
   * PricingActionRecord objects from them. Null numbers become -1, null amounts 0 and null flags
   * false. Any failure gives back whatever was built so far, possibly an empty vector.
   */
  public Vector getSavedDiscounts(Long ruleCat)
  {
    Vector discountVector = new Vector();
    
    try
    {
      OrderDiscountLogListBean orderDiscountList = (OrderDiscountLogListBean)OMWrapper.getObject(OrderDiscountLogListBean.class);
      
      IDsQuery query = QueryHelper.newWhereClause("ShoppingCartKey", DsQueryOperators.EQUALS, cartBean.getShoppingCartKey());
      query = QueryHelper.addWhereClause(query, DsQueryOperators.AND,
        "RuleCategory",
        DsQueryOperators.EQUALS, ruleCat);
      
      DataContext context = new DataContext();
      context.setMaxResults(125); // set max to 125
      
      orderDiscountList.restore(context, query);
      
      ListIterator iter = orderDiscountList.getIterator();
      while(iter.hasNext())  {
        OrderDiscountLogBean discountBean = (OrderDiscountLogBean)iter.next();
        
        // The -1 defaults let a missing type or key be told apart from a real zero.
        int discountType = ((discountBean.getDiscountType() == null) ? -1 : discountBean.getDiscountType().intValue());
        long ruleKey = ((discountBean.getPricingRuleKey() == null) ? -1 : discountBean.getPricingRuleKey().longValue());
        long ruleType = ((discountBean.getRuleType() == null) ? -1 : discountBean.getRuleType().longValue());
        String ruleName = discountBean.getRuleName();
        boolean isCoupon = ((discountBean.getIsCouponRule() == null) ? false : discountBean.getIsCouponRule().booleanValue());
        String ruleDescription = discountBean.getRuleDescription();
        boolean isAbsolute  = ((discountBean.getIsAbsoluteFlag() == null) ? false : discountBean.getIsAbsoluteFlag().booleanValue());
        String errorString = discountBean.getRuleNotExecutedMessage();
        String targetSKU = discountBean.getTargetSku();
        String couponID = discountBean.getCouponID();
        int quantity = ((discountBean.getQuantity() == null) ? -1 : discountBean.getQuantity().intValue());
        double absoluteDiscount  = ((discountBean.getDiscountAmountAbs() == null) ? 0 : discountBean.getDiscountAmountAbs().doubleValue());
        double percentDiscount  = ((discountBean.getDiscountAmountPercent() == null) ? 0 : discountBean.getDiscountAmountPercent().doubleValue());
        long ruleCategory = ((discountBean.getRuleCategory() == null) ? -1 : discountBean.getRuleCategory().longValue());
        boolean isFlatFee = ((discountBean.getIsFlatfeeFlag() == null) ? false : discountBean.getIsFlatfeeFlag().booleanValue());
        double flatFee = ((discountBean.getDiscountAmountFlatfee() == null) ? 0 : discountBean.getDiscountAmountFlatfee().doubleValue());       
        
        PricingActionRecord pricingDiscount = new PricingActionRecord(discountType,ruleKey, ruleType, ruleCategory, ruleName, ruleDescription, isCoupon, isAbsolute, errorString, targetSKU, quantity, absoluteDiscount, percentDiscount, isFlatFee, flatFee, couponID);
        discountVector.add(pricingDiscount);
      }
      return discountVector;
    }
    catch(Exception e)
    {
      return discountVector;
    }
  }

  /**
   * Gives the first supplier listed for the product, or null for a null SKU or a product without
   * suppliers.
   */
  public Long getSupplier(String sku) throws ICCException {
    if (sku == null) {
      return null;
    }
    
    IBizProduct skuBean = (IBizProduct) OMWrapper.getObjectByName("com.selnolia.api.appservices.productService.IBizProduct");
    skuBean.setProductID(sku);
    skuBean.restoreAndReturnBoolean();
    
    List supList = skuBean.getSuppliers();
    if (supList.isEmpty()) {
      return null;
    }
    
    LightWeightPartnerBean lwSupplier = (LightWeightPartnerBean)supList.get(0);
    return lwSupplier.getPartnerKey();    
  }
  
  /**
   * Gives false as soon as one header's supplier matches sk by int value, and true when none
   * matches.
   */
  protected boolean isNewHeaderNeeded(Long sk) {
    Iterator iter = ((OrderInquiryListBean)cartBean).getOILHeaderIterator();
    while (iter.hasNext()) {
      OILHeaderBean oilh = (OILHeaderBean)iter.next();
      if(oilh.getSupplierKey().intValue() == sk.intValue()) {
        return false;
      }
    }
    return true;
  }

  /**
   * Builds a standard-type header for the supplier, tied to this cart, and fills it from the
   * cached profile helpers, looking them up from the list owner when missing. It picks the
   * supplier's first shipping method as the default and then adds the header. It does not check
   * for an existing header; callers do that with isNewHeaderNeeded or getHeaderForSupplier.
   */
  public IAccOILHeader addNewHeader(Long supplierKey) throws InquiryListAPIException {
    try
    {
      OrderInquiryListBean oBean = (OrderInquiryListBean)cartBean;  
      OILHeaderBean newH = getNewHeaderBean();
      newH.setShoppingCartKey(oBean.getShoppingCartKey());
      newH.setSupplierKey(supplierKey);
      newH.setOILOrderType(new Long(OILConstants.OIL_ORDER_TYPE_STANDARD));
      
      // The helpers are cached on the instance, so once set they fill every later header.
      if(userContactHelper == null) {
        Long targetUser = getDataBean().getOwnedBy();
        IUserMgrAPI iUserMgrAPI = (IUserMgrAPI)OMWrapper.getObjectByName("com.selnolia.api.apps.profileMgr.userMgr.IUserMgrAPI");
        userContactHelper = iUserMgrAPI.getUserContactHelper(targetUser);
      }
        
      IAccUserContact userBean = userContactHelper.getIAccDataBean();
      
      if (partnerHelper == null) {
        IPartnerMgrAPI iPartnerMgrAPI = (IPartnerMgrAPI)OMWrapper.getObjectByName("com.selnolia.api.apps.profileMgr.partnerMgr.IPartnerMgrAPI");
        partnerHelper = iPartnerMgrAPI.getPartnerHelper(userBean.getPartnerKey());
      }
      
      IRdPartnerHelper supplierPartnerHelper = null;
      IPartnerMgrAPI iPartnerMgrAPI = (IPartnerMgrAPI)OMWrapper.getObjectByName("com.selnolia.api.apps.profileMgr.partnerMgr.IPartnerMgrAPI");
      supplierPartnerHelper = iPartnerMgrAPI.getPartnerHelper(supplierKey, false);

      // Payment setup is judged against this header's supplier, so a new header may get no payment
      // if that supplier does not accept the user's type.
      copyProfileInfo(userContactHelper, partnerHelper, supplierPartnerHelper, newH);
      
      List shippingMethodList = supplierPartnerHelper.getAvailableShippingMethods();
      // A supplier without shipping methods leaves the code null, which validateOtherFieldsEx
      // reports as a missing shipment method.
      if(shippingMethodList != null && shippingMethodList.size() >= 1) {
        LookupResult shippingMethod = (LookupResult)shippingMethodList.get(0);
        newH.setShippingMethodCode(new Long(shippingMethod.getCode()));
      }
      
      // Added only after all profile data is copied, so a failure above leaves the list without
      // the new header.
      oBean.add(newH);
      
      return newH;
    } catch (Exception e) {
      throw new InquiryListAPIException(e);
    }
  }
  
  /**
   * Every orderable major line of the supplier adds its amounts into one shared map through
   * updateUnitAuxPriceSubtotals.
   */
  public Map getUnitAuxPriceSubtotals(Long supKey) throws InquiryListAPIException {
    HashMap unitPriceMap = new HashMap();
    Iterator iter = getMajorLineItems(supKey);
    
    while(iter.hasNext()) {
      OrderInquiryListLineItem li = (OrderInquiryListLineItem)iter.next();
      if(li.getIsOrderable() == false) {
        continue;
      }
      li.updateUnitAuxPriceSubtotals(unitPriceMap);
    }
    return unitPriceMap;
  }
  
  /**
   * Sums the subtotals of the supplier's orderable major lines and skips null subtotals, so lines
   * of 10, null and 5 give 15.
   */
  public BigDecimal getSubtotal(Long supKey) throws InquiryListAPIException {
    BigDecimal totalPrice = new BigDecimal("0");
    Iterator iter = getMajorLineItems(supKey);
    
    while(iter.hasNext())  {
      OrderInquiryListLineItem li = (OrderInquiryListLineItem)iter.next();
      if(li.getIsOrderable() == false) {
        continue;
      }
      BigDecimal lineItemPrice = li.getSubtotal();
      if(lineItemPrice != null) {
        totalPrice = totalPrice.add(lineItemPrice);
      }
    }
    return totalPrice;
  }
  
  /**
   * The discount is added, so discounts must be negative to lower the total, and the result is
   * never below zero. For example, a subtotal of 15 with a discount of -20 gives 0.
   */
  public BigDecimal getTotal(Long supKey) throws InquiryListAPIException {
    BigDecimal totalPrice = getSubtotal(supKey);
    BigDecimal totalDiscount = getCartTotalDiscount(supKey);
    if(totalDiscount == null) totalDiscount = new BigDecimal(0);
    totalPrice = totalPrice.add(totalDiscount);
    if(totalPrice.doubleValue() < 0) {
      totalPrice = new BigDecimal("0");
    }
    return totalPrice;
  }  
  
  public void fillCartWithPrices() throws InquiryListAPIException {
    boolean runRules = false;
    
    try {
      // Pricing rules run only when at most one header has lines and that header belongs to the
      // enterprise partner.
      if(notSplitAndAllEnterpriseProducts() == true)
      {
        runRules = true;
      }
    } catch (ICCException e) {
      throw new InquiryListAPIException(e);
    }
      
    fillCartWithPrices(runRules);
    
    // Set the supplier for lines that have exactly one supplier price.
    ArrayList headers = setSuppliersOnLines();
    
    // One entry is added for each line given a supplier, not for each distinct header, so any such
    // line leads to a save attempt.
    if(headers.size() > 0) {
      log.info("Adding headers and save");
      boolean writable = true;
      
      try
      {
        // Without write access, the prices stay on the loaded list and nothing is saved.
        checkWriteAccess();        
      }
      catch (Exception iccException)
      {
        // That's ok if we don't have write access, we'll just display
        // the prices, and not save the cart.  But we need to catch the exception
        writable = false;
      }
      
      if(writable == true) {
        save();
      }
    }
  }
  
  public boolean notSplitAndAllEnterpriseProducts() throws ICCException {
    if(isCartSplit() == false)
    {
      IAccOILHeader firstH = getFirstValidHeader();
      // A list whose lines all belong to one non-enterprise supplier does not run pricing rules.
      if (firstH != null && firstH.getSupplierKey().equals(OILUtils.getEnterprisePartnerKey())) {
        return true;
      }
    }
    return false;
  }
  
  public boolean isCartSplit() throws ICCException {
    int numH = getNumHeaders();
    // A list with exactly one header counts as not split without looking at its lines.
    if(numH == 1){
      return false;
    }
    int validHeaders = 0;
    Iterator iter = ((OrderInquiryListBean)cartBean).getOILHeaderIterator();
    while (iter.hasNext()) {
      OILHeaderBean oilh = (OILHeaderBean)iter.next();
      
      // Only include headers that have lines in them.
      Long headerSupKey = oilh.getSupplierKey();
      if (headerSupKey == null) {
        throw new ICCException("Missing supplier key in header - " );
      }
      
      // Headers whose supplier has no lines are not counted, so three headers with lines on only
      // one supplier are not split.
      if (getLineItems(headerSupKey).hasNext()) {
        validHeaders++;
      }
      
      // Gives true as soon as a second header with lines is found. Remaining headers are not
      // examined, so a null supplier key after that point does not throw.
      if (validHeaders > 1) {
        return true;
      }
    }
    return false;
  }
  
  /**
   * Gives the first header, in list order, whose supplier has lines, or null. Headers with a null
   * supplier key are skipped, not thrown on.
   */
  public IAccOILHeader getFirstValidHeader() throws ICCException {
    Iterator iter = ((OrderInquiryListBean)cartBean).getOILHeaderIterator();
    while (iter.hasNext()) {
      OILHeaderBean oilh = (OILHeaderBean)iter.next();
      
      // Only include headers that have lines in them.
      Long headerSupKey = oilh.getSupplierKey();
      if (headerSupKey != null && getLineItems(headerSupKey).hasNext()) {
        return oilh;
      }
    }
    
    return null;
  }
  
  /**
   * Every major line must have a selected supplier, and every such supplier must have a header.
   * The set checks each supplier only once, however many lines share it.
   */
  public boolean ensureAllLinesBelongToAHeader() throws ICCException  {
    ListIterator iil = getMajorLineItems();
    HashSet supKeys = new HashSet();
    IOrderInquiryListLineItem li = null;
    while(iil.hasNext()) {
      li = (IOrderInquiryListLineItem)(iil.next());
      Long sKey = li.getSelectedSupplier();
      if(sKey == null) {
        return false;
      }
      supKeys.add(sKey);
    }
    
    IAccOILHeader header = null;
    Iterator iter = supKeys.iterator();
    while(iter.hasNext()) {
      Long supKey = (Long)iter.next();
      header = getHeaderForSupplier(supKey.intValue());
      if(header == null) {
        return false;
      }
    }
    return true;
  }
  
  /**
   * A null discount-applied flag counts as no discount.
   */
  protected boolean getPersistentDiscountFlag() {
    OrderInquiryListBean oBean = (OrderInquiryListBean)cartBean;
    Boolean discountApplied = oBean.getDiscountAppliedFlag();
    if (discountApplied != null) {
      return discountApplied.booleanValue();
    }
    else {
      return false;
    }
  }
  
  /**
   * In transient mode nothing is written to the database here. The factory keeps the list until
   * forceFullTransientSave runs.
   */
  public void save() throws InquiryListAPIException {
    if (m_transientMode) {
      try {
        OrderInquiryListFactory factory = (OrderInquiryListFactory) OMWrapper.getObject(OrderInquiryListFactory.class);
        factory.storeTransientInquiryList(this);
      } catch (ICCException e) {
        throw new InquiryListAPIException(e);
      }
    } else
      super.save();
  }
  
  public void forceFullTransientSave() throws InquiryListAPIException {
    try {
      // Writes through the superclass whatever the transient flag says. If the save fails, the
      // transient copy stays in the factory.
      super.save();
      OrderInquiryListFactory factory = (OrderInquiryListFactory) OMWrapper.getObject(OrderInquiryListFactory.class);
      factory.removeTransientInquiryList(this);
    } catch (InquiryListAPIException exception) {
      throw exception;
    }
    catch (ICCException icce) {
      throw new InquiryListAPIException(icce);
    }
  }
  
  public void setTransientMode(boolean mode) {
    m_transientMode = mode;
  }
  
  /**
   * The superclass result wins when it is true. Otherwise every header's payments are scanned, and
   * a type 20 payment with a non-zero amount gives false. At the last header, a resultant status
   * of credit hold gives true; in every other case the answer is false. Exceptions become
   * RuntimeException.
   */
  public boolean isUserStatusValid() {
    try {
      if (super.isUserStatusValid())
        return true;
      
      Iterator iter = ((OrderInquiryListBean)cartBean).getOILHeaderIterator();
      while (iter.hasNext()) {
        OILHeaderBean oilh = (OILHeaderBean)iter.next();
        // A header with a charge account payment (type 20) of a non-zero amount makes the status invalid.
        ListIterator oilPaymentIter = oilh.getOILPaymentIterator();
        while(oilPaymentIter.hasNext()) {
          OILPaymentBean oilPaymentBean = (OILPaymentBean)oilPaymentIter.next();
          Long paymentType = oilPaymentBean.getPaymentType();
          if (paymentType.longValue() == 20L) {
            // The amount is compared by int value, so an amount of 0.5 counts as zero and does not
            // block.
            if (oilPaymentBean.getPaymentAmount().intValue() != 0) {
              return false;
            }
          }
        }
      
        // Get the user status code, partner status code for the user, inherited partner status for the user
        // and then get the resultant user status
        Long userStatus = cartBean.getUserStatusCode();
        // The three status codes come from the cart bean, so they are the same on every pass of
        // the loop.
        Long partnerStatus = cartBean.getPartnerStatusCode();
        Long partnerInheritedStatus = cartBean.getInheritedPartnerStatusCode();
        IUserMgrAPI iUserMgrAPI = (IUserMgrAPI)OMWrapper.getObject(IUserMgrAPI.class);
        Long resultantStatus = iUserMgrAPI.getResultantUserStatus(userStatus, partnerStatus, partnerInheritedStatus);
      
        // If the buyer is on credit hold, but the header has no such charge account
        // payment, we allow it to go through.
        if (!iter.hasNext() && resultantStatus != null && resultantStatus.equals(IRdUserContactHelper.USER_STATUS_ON_CREDIT_HOLD)) {
          // The credit-hold allowance applies only after the payments of every header have been
          // scanned without a blocking charge.
          return true;
        }
      }
      return false;
    } catch(ICCException exp) {
      throw new RuntimeException(exp);
    }
  }
 
  public ArrayList setSuppliersOnLines() throws InquiryListAPIException {
    try {
      // Set the supplier for lines that have exactly one supplier price and no selected supplier.
      ArrayList headers = new ArrayList();
      Iterator majorLines = getMajorLineItems();
      while(majorLines.hasNext()) {
        IOrderInquiryListLineItem line = (IOrderInquiryListLineItem)majorLines.next();
        
        ArrayList supplierPrices = line.getSupplierPrices();
        // Lines with no supplier prices, or with several, keep their current supplier state.
        if (supplierPrices.size() == 1) {
          ICommerceSupplierPrice iCommerceSupplierPrice = (ICommerceSupplierPrice)supplierPrices.get(0);
          if (line.getSelectedSupplier() == null) {
            // setSupplierKey on the line gives back a header, which is collected. It is called
            // before the null check on the supplier key.
            IRdOILHeader header = line.setSupplierKey(iCommerceSupplierPrice.getSupplierKey());
            if(iCommerceSupplierPrice.getSupplierKey() != null) {
              IPartnerMgrAPI iPartnerMgrAPI = (IPartnerMgrAPI)OMWrapper.getObjectByName("com.selnolia.api.apps.profileMgr.partnerMgr.IPartnerMgrAPI");
              boolean doAccessCheck = false;
              // The partner name is fetched without an access check and stored on the line as a
              // temporary display name.
              IRdLightWeightPartner partner = (IRdLightWeightPartner)iPartnerMgrAPI.getLightWeightPartner(iCommerceSupplierPrice.getSupplierKey(), doAccessCheck, true);
              String partnerName = partner.getPartnerName();
              line.getDataBean().setTempPartnerName(partnerName);
            }
            headers.add(header);
          }
        }
      }
      return headers;
    }catch (ICCException e) {
      throw new InquiryListAPIException(e);
    }
  }
  
  /**
   * Email problems only log a warning and never make the header invalid. Taxable must be blank,
   * "Y" or "N", case-sensitive, while ship complete must be "Y" or "N" in any case. The shipping
   * method is required, and the delivery date must not be before the end of today.
   */
  protected OILValidation validateOtherFieldsEx(IOrderInquiryListPresentation opBean, OILHeaderBean ohBean) throws ICCException {
    boolean isValid = true;
    
    if (opBean == null || opBean.isBillInfoOnly() || (!opBean.isShipInfoOnly() && !opBean.isBillInfoOnly() && !opBean.isSoldInfoOnly())) {
      String emailAddress = ohBean.getEmailAddress();
      // A null email address also logs the warning.
      if (emailAddress == null || (!emailAddress.trim().equals("") && emailAddress.indexOf("@") == -1)) {
        log.warn("Invalid email address given in list " + cartBean.getShoppingCartKey());
      }
      
      String tx = ohBean.getTaxable();
      // A taxable value of "y" is rejected, though calculateTax would treat it as not taxable
      // anyway.
      if(tx != null && tx.trim().equals("") == false && tx.equals("Y")== false && tx.equals("N") == false) {
        if (opBean == null) {
          throw new ICCException(ordersResBundle.getString( "CMGT_ORDERS_INVALID_TAXABLE_FLAG"));
        }
        opBean.addError("Taxable_null", "NULL");
        isValid = false;
      }
    }
    
    if (opBean == null || opBean.isShipInfoOnly() || (!opBean.isShipInfoOnly() && !opBean.isBillInfoOnly() && !opBean.isSoldInfoOnly())) {
      String shipComplete = ohBean.getShipComplete();
      if(shipComplete != null) {
        if(!shipComplete.equalsIgnoreCase("Y") && !shipComplete.equalsIgnoreCase("N")) {
          if (opBean == null) {
            throw new ICCException(ordersResBundle.getString( "CMGT_ORDERS_INVALID_SHIP_COMPLETE_FLAG"));
          }
          opBean.addError("ShipComplete_null", "NULL");
          isValid = false;
        }
      }
      
      Long sm = ohBean.getShippingMethodCode();
      if(sm == null) {
        if (opBean == null) {
          throw new ICCException(ordersResBundle.getString( "CMGT_ORDERS_INVALID_SHIPMENT_METHOD"));
        }
        opBean.addError("ShippingMethod_null", "NULL");
        isValid = false;
      }
      
      Timestamp deliveryDate = ohBean.getDeliveryDate();
      Calendar c = Calendar.getInstance();
      Calendar c1 = Calendar.getInstance();
      c1.clear();
      // The cutoff is today at 23:59:59 in the default time zone, with milliseconds cleared. A
      // delivery date stored as today's midnight is before it and fails, while tomorrow's midnight
      // passes.
      c1.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH), 23, 59, 59);
      
      Timestamp curDate = new Timestamp(c1.getTimeInMillis());
      if(deliveryDate != null && deliveryDate.before(curDate)) {
        if (opBean == null) {
          throw new ICCException(ordersResBundle.getString( "CMGT_ORDERS_INVALID_SHIP_DELIVERY_DATE"));
        }
        opBean.addError("DeliveryDate_null", "NULL");
        isValid = false;
      }
    }    
    return (new OILValidation(isValid, ""));
  }
  
  /**
   * Always true for this list type.
   */
  public boolean getPerformBomCompareDuringValidation() {
    return true;
  }
  
  public IInquiryListLineItemIndices getIndexHelper() throws InquiryListAPIException {
    try   {
      // Created once on first use and cached in the inherited field for all later calls.
      if(indexHelper == null) {
        indexHelper = (IInquiryListLineItemIndices) OMWrapper.getObject(OrderInquiryListLineItemIndices.class, this);
      }
      return indexHelper;
    } catch(ICCException iccE) {
      throw new InquiryListAPIException(iccE);
    }
  }
  
  /**
   * No sort field, and the three flags below are all false, so line order is left as stored.
   */
  public String getSortField() {
    return null;
  }
  
  public boolean getSortOrder() {
    return false;
  }
  
  public boolean performSorting() {
    return false;
  }
  
  public boolean needsReSortingOfMajorLineItems() {
    return false;
  }

  private void createNewOILPaymentBean(OILHeaderBean ohBean, IRdPartnerHelper supplierPartnerHelper,
                                       IRdPartnerHelper partnerBean, IAccUserContactHelper userContactHelper) 
    throws DataServicesException,ProfileMgrException, ObjMgrException, ICCException {
    IRdUserContact userBean = userContactHelper.getDataBean();
    Long userPaymentType = userBean.getPaymentType();
    
    // Without a payment type, or with a blank payment number, nothing is added and the header's
    // names are not touched.
    if(userPaymentType == null) {
      // Since user does not have a payment type, we do nothing and exit...
      return;
    }
    
    String paymentNumber = userBean.getPaymentNumber();
    if (paymentNumber == null || paymentNumber.trim().length() == 0){
      return;
    }
    
    OILPaymentBean oilPaymentBean = (OILPaymentBean) OMWrapper.getObject(OILPaymentBean.class);
     
    // The header's names are copied here as well as in copyPaymentInfo, which sets them again
    // afterwards.
    ohBean.setLastName(userBean.getLastName());
    ohBean.setFirstName(userBean.getFirstName());
    
    IUserMgrAPI iUserMgrAPI = (IUserMgrAPI) OMWrapper.getObject(IUserMgrAPI.class);
    // Replaces the parameter with a fresh lookup by user key. The default bill address below comes
    // from this reloaded helper.
    userContactHelper = iUserMgrAPI.getUserContactHelper(userBean.getUserKey());

    if(userPaymentType.longValue() == 10L) {
      // Credit card
      fillCreditCardPaymentTypeDetails(oilPaymentBean, userBean, supplierPartnerHelper);
      // The payment type was already set inside fillCreditCardPaymentTypeDetails, so a card
      // payment is added with a bill address even when the card type matched none of the
      // supplier's cards and no card details were copied.
      IDataCreditCardBillOrderAddress defaultBillAddress = getDefaultBillTOAddress(userContactHelper, partnerBean);
      defaultBillAddress.generateKeys();
      oilPaymentBean.setAddressKey(defaultBillAddress.getAddressKey());
      oilPaymentBean.addCreditCardBillOrderAddress(defaultBillAddress);
    }
    else if(userPaymentType.longValue() == 20L) {
      oilPaymentBean.setOrderPaymentNumber(userBean.getPaymentNumber());
      oilPaymentBean.setPaymentType(userBean.getPaymentType());
      IDataCreditCardBillOrderAddress defaultBillAddress = getDefaultBillTOAddress(userContactHelper, partnerBean);
      defaultBillAddress.generateKeys();
      oilPaymentBean.setAddressKey(defaultBillAddress.getAddressKey());
      oilPaymentBean.addCreditCardBillOrderAddress(defaultBillAddress);
    }
    else if(userPaymentType.longValue() == 30L) {
      // Gift card Payment
      oilPaymentBean.setOrderPaymentNumber(userBean.getPaymentNumber());
      oilPaymentBean.setPaymentType(userBean.getPaymentType());
    }
    // Only payments that ended up with a type are added, so types other than 10, 20 and 30 add
    // nothing.
    if (oilPaymentBean.getPaymentType() != null) {
      ohBean.addOILPayment(oilPaymentBean);
    }
  }
  
  /**
   * Always sets the payment type. When the user's card type matches a supplier card code, it
   * copies number, expiry, holder names, card type, email and the user's primary phone.
   */
  private void fillCreditCardPaymentTypeDetails(OILPaymentBean oilPaymentBean, IRdUserContact userBean, IRdPartnerHelper supplierPartnerHelper) 
    throws DataServicesException, ProfileMgrException, ICCException{
    oilPaymentBean.setPaymentType(userBean.getPaymentType());

    List listSupplierCreditCards =  supplierPartnerHelper.getAvailableCreditCards();
    Long userCreditCardType = userBean.getCreditCardType();
    // With no user card type, or no supplier card list, only the payment type is set.
    if( userCreditCardType == null || listSupplierCreditCards == null ) {
      return; 
    }

    int numSupplierCreditCards = listSupplierCreditCards.size();
    for( int i = 0; i < numSupplierCreditCards; ++i ) {
      LookupResult lookupResult = (LookupResult)listSupplierCreditCards.get( i );
      // The first matching supplier code copies the details, and the loop ends there.
      if( lookupResult.getCode() == userCreditCardType.intValue() ) {
        oilPaymentBean.setOrderPaymentNumber(userBean.getPaymentNumber());
        oilPaymentBean.setPaymentExpirationDate(userBean.getPaymentExpirationDate());
            
        oilPaymentBean.setCreditCardHolderFirstName(userBean.getCreditCardHolderFirstName());
        oilPaymentBean.setCreditCardHolderMiddleName(userBean.getCreditCardHolderMiddleName());
        oilPaymentBean.setCreditCardHolderLastName(userBean.getCreditCardHolderLastName());
        oilPaymentBean.setCreditCardType(userBean.getCreditCardType());
        oilPaymentBean.setEmailAddress(userBean.getEmailAddress());
        oilPaymentBean.setPhoneNumber(User.getInstance(userBean.getUserKey()).getUserBean().getPrimaryPhoneNumber());
        break;
      }
    }
  }
  
  // shipping charge
  public Map getSupplierXshippingCharge()
  {
      return supplierXshippingCharge;
  }
  
  public void setSupplierXshippingCharge(Map supplierXshippingCharge) {
      this.supplierXshippingCharge = supplierXshippingCharge;
  }
  
  /**
   * Sums every value in the map and rounds to extended price precision, so {"5": 2.5, "7": 4.0}
   * gives 6.5. Each value must be a Double, or the cast throws.
   */
  public BigDecimal calculateTotalBasicShipping() throws InquiryListAPIException
  {
      double totalShip = 0;
      if (this.supplierXshippingCharge !=null) {
          Collection shipchargeVal = supplierXshippingCharge.values();
          Iterator shipchargeValIt = shipchargeVal.iterator();
          
          while (shipchargeValIt.hasNext() ) {
              totalShip +=  ((Double)shipchargeValIt.next()).doubleValue();
          }
      }
      BigDecimal shippingCharge = new BigDecimal(totalShip);
      return CommerceUtils.roundDecimalToExtPricePrecision(shippingCharge);
  }
  
  /**
   * Adds the discount to the supplier's charge and floors the result at zero. For example, a
   * charge of 6.5 with a discount of -10 gives 0.
   */
  public BigDecimal calculateTotalShipping(Long supKey)throws InquiryListAPIException {
    BigDecimal totalShippingCharge = calculateSupplierTotalBasicShipping(supKey);
    BigDecimal totalShippingDiscount = getCartTotalShippingDiscount(supKey);
    if(totalShippingDiscount == null)			totalShippingDiscount = new BigDecimal(0);
    totalShippingCharge = totalShippingCharge.add(totalShippingDiscount);
    if(totalShippingCharge.doubleValue() < 0) {
      totalShippingCharge = new BigDecimal("0");
    }
    return CommerceUtils.roundDecimalToExtPricePrecision(totalShippingCharge);
  }
   
  /**
   * The supplier key is looked up as a string. A missing map or a missing entry gives 0, rounded
   * like the other totals.
   */
  public BigDecimal calculateSupplierTotalBasicShipping(Long supKey) throws InquiryListAPIException
  {
      Double shipCharge = new Double(0.0);
      
      if (supplierXshippingCharge != null ) {
          shipCharge = (Double)supplierXshippingCharge.get(supKey.toString());
          
          if (shipCharge==null)  {
              shipCharge = new Double(0.0);
          }
      }
      BigDecimal shippingCharge = new BigDecimal(shipCharge.doubleValue());
      return  CommerceUtils.roundDecimalToExtPricePrecision(shippingCharge);
  }
 
  /**
   * Adds the list-wide shipping discount to the summed charges only when both are non-null, and
   * otherwise gives 0. Unlike calculateTotalShipping(Long), the sum is not floored, so 6.5 with
   * -10 gives -3.5.
   */
  public BigDecimal calculateTotalShipping() throws InquiryListAPIException
  {
      BigDecimal totalShipCharge = new BigDecimal(0);
      
      if (calculateTotalBasicShipping() !=null && getCartTotalShippingDiscount() != null)
      {
          totalShipCharge=calculateTotalBasicShipping().add(getCartTotalShippingDiscount());
      }
      
      return CommerceUtils.roundDecimalToExtPricePrecision(totalShipCharge);
  }
  
  /**
   * Like the other supplier overloads, this gives the list-wide shipping discount.
   */
  public BigDecimal getCartTotalShippingDiscount(Long supKey)  {
      return getCartTotalShippingDiscount();
  }

  /**
   * Removes every pickup option from each line through the iterator, and clears each line's option
   * code when asked. Every line of the given bean must be an OrderInquiryListLineItemBean.
   */
  public void removeOrigOptions(ShoppingCartBean oilList, boolean removeLineCode) throws CommerceException {
    try{
      Iterator items = oilList.getLineItemIterator();
      while(items.hasNext()) {
        OrderInquiryListLineItemBean line = (OrderInquiryListLineItemBean) items.next();
        if(removeLineCode)
          line.setLineOptionCode(null);

        Iterator options = line.getPickupOptionsIterator();
        while(options.hasNext()) {
          PickupOptionsBean opt = (PickupOptionsBean) options.next();
          // Removal through the iterator keeps the loop valid while options are taken out of the
          // line's collection.
          options.remove();
        }
      }
    } catch (ICCException e) {
      throw new CommerceException(e);
    }
  }

  /**
  * Invokes the delivery service of the Availability API to obtain the
  * Estimated Delivery Dates of the major/symbol lines of the OIL.
  */
  public void getEstimatedDeliveryDates() throws ICCException {
    ListIterator list = getMajorLineItems();
    ArrayList shippedLines = new ArrayList();
    IStorefrontContext sf=StorefrontContext.getStorefrontContext();
    Long currStorefront = sf.getCurrentStorefrontKey();
    while(list.hasNext()) {
      OrderInquiryListLineItem line = (OrderInquiryListLineItem)list.next();
      // only shipped lines of the current storefront are processed
      if ((line.getIsShipped() == true) && (currStorefront != null) && (currStorefront.equals(line.getDataBean().getSupplierKey()))){
        // Only lines that ship and whose supplier is the current storefront are sent. Lines of
        // other suppliers keep their dates as they are.
        shippedLines.add(line);
      }
    }
    // The availability service is not called at all when no such line exists.
    if (shippedLines.size() > 0) {
      processEDDForLines(shippedLines);
    }

  }
    
  /**
  * Checks if delivery dates can be displayed on UI.
  */
  public boolean showDeliveryDate() throws InquiryListAPIException
  {
      try
        {
            String deliveryDate = UserPreferencesAPI.getUserPropertyMgr().getUserPropertyValueAsString(getOwnerUser(), "deliveryDate");
            // Only the exact value "Yes" turns delivery dates on, unlike the sold-to preference,
            // which ignores case.
            if(!"Yes".equals(deliveryDate)) {
                return false;
            }
            return true;
        }
        catch(ICCException e)
        {
            throw new InquiryListAPIException(e);
        }
    }

  /**
  *  Clears off the existing requested delivery dates from the header
  */
  public void clearHeaderRequestedDeliveryDates() throws OrderInquiryListAPIException {
    // Clears the requested delivery date on every header. Line dates are cleared separately by
    // clearLineItemRequestedDeliveryDates.
    try {
      Iterator iter = ((OrderInquiryListBean)cartBean).getOILHeaderIterator();
      while(iter.hasNext()) {
        IAccOILHeader header = (IAccOILHeader)iter.next();
        if (header.getDeliveryDate() != null) {
          header.setDeliveryDate(null);
        }
      }
    }catch(ICCException e)  {
      throw new OrderInquiryListAPIException(e);
    }
  }


  /**
   * Clear delivery dates on each line item.  
   */ 
  public void clearLineItemRequestedDeliveryDates() throws OrderInquiryListAPIException {  
    // Clears each line's requested delivery date. Estimated delivery dates are handled by
    // removeOrigEDD and setDeliveryDate.
    try { 
      ListIterator iter = ((OrderInquiryListBean)cartBean).getOrderInquiryListLineItemIterator();
      while(iter.hasNext()) {   
        OrderInquiryListLineItemBean lineItemBean = (OrderInquiryListLineItemBean)iter.next();
        if (lineItemBean.getDeliveryDate() != null) { 
          lineItemBean.setDeliveryDate(null);
        }
      }
    }catch(ICCException e) { 
      throw new OrderInquiryListAPIException(e); 
    }
  } 

  
  /**
  * Removes the Estimated Delivery Date of the lines by passing a
  * null parameter to the lineItemBean's EstDeliveryDate property.
  */
  protected void removeOrigEDD(List list) throws ICCException{
    // Clears the estimated delivery date of each line in the list. Any failure is printed and
    // rethrown as an ICCException.
    int size = list.size();
    try {
      for (int i = 0; i < size; i++) {

        OrderInquiryListLineItem line = (OrderInquiryListLineItem)list.get(i);
        ((OrderInquiryListLineItemBean) line.getDataBean()).setEstDeliveryDate(null);
      }
    }catch(Exception e) {
      e.printStackTrace();
      throw new ICCException(e);
    }
  }
	
  /**
  * Processes the EDD of the order lines based, determines if the
  * Availability API needs to be called, calls the necessary routines,
  * updates the EDD on the SOLs.
  */
  protected void processEDDForLines(List list) throws ICCException {

    // Falls back to "Static" when the preference is missing. In static mode the existing estimates
    // are cleared and the service is never called.
    String availabilityBusinessRule = LegacyPreferences.getString("C3_Commerce_Manager.General.Availability", "Static");

    if("Static".equals(availabilityBusinessRule)) {
      // with static availability, clear the existing estimated delivery dates
      removeOrigEDD(list);

      return;
    }

    // Shipping lines are built from the major lines and their minor lines before the context is
    // set up.
    List inputParamList = constructShippingLineList(list);

    IStorefrontContext sf=StorefrontContext.getStorefrontContext();
    Long currStorefront = sf.getCurrentStorefrontKey();
    ShippingContext sc = (ShippingContext) OMWrapper.getObjectByName("com.selnolia.api.appservices.availability.ShippingContext");

    OrderInquiryListBean cartBean = (OrderInquiryListBean)getDataBean();
    ListIterator headers = cartBean.getOILHeaderIterator();
    OILHeaderBean headerBean = null;
    boolean found = false;
    // Finds the header for the current storefront. If there is none, the context is sent without
    // carrier, address, ship-complete setting or storefront.
    while (headers.hasNext())
    {
      headerBean = (OILHeaderBean) headers.next();
      Long sk = headerBean.getSupplierKey();
      if (currStorefront != null && currStorefront.equals(sk))
      {
        found = true;
        break;
      }
    }
    
    // set up shipping context
    if (found)
    {
      // Requested start and end dates are cleared, so the service works out dates without a
      // requested window.
      sc.setCarrierServiceCode(headerBean.getShippingMethodCode());
      sc.setReqEndDate(null);
      sc.setReqStartDate(null);
      ShipOrderAddressBean addressBean = headerBean.getShipOrderAddressBean();
      Address headerAddress = (Address) OMWrapper.getObjectByName("com.selnolia.api.appservices.availability.Address");
      headerAddress.setAddressLine1(addressBean.getAddress1());
      headerAddress.setAddressLine2(addressBean.getAddress2());
      headerAddress.setAddressLine3(addressBean.getAddress3());
      headerAddress.setCity(addressBean.getCity());
      headerAddress.setCountryCode(addressBean.getCountryCode());
      headerAddress.setState(addressBean.getState());
      headerAddress.setZipCode(addressBean.getPostalCode());
      sc.setShipToAddress(headerAddress);
      String completeStr = headerBean.getShipComplete();
      // Only the exact value "Y" sets ship complete. Anything else, including "y" or null, sends
      // false.
      if ("Y".equals(completeStr))
      {
        sc.setShipComplete(true);
      }
      else
      {
        sc.setShipComplete(false);
      }
      sc.setStoreFrontKey(headerBean.getSupplierKey());
    }
    
    // invoke availability api
    IDeliveryDate deliveryDate = (IDeliveryDate) OMWrapper.getObjectByName("com.selnolia.api.appservices.availability.IDeliveryDate");
    // All lines go to the service in one call with the shared header context.
    ShippingDateDetail sdd = deliveryDate.get(sc, inputParamList);

    processShippingDateDetails(sdd);    
  }

  /**
  * Processes the shipping date details and applies the estimated
  * delivery dates to the lines.
  */
  protected void processShippingDateDetails(ShippingDateDetail sdd) throws CommerceException {

    // If any line is unavailable, no date is applied to any line, and the dates already on the
    // lines are kept.
    boolean unavailability = sdd.hasAnyUnavailability();

    if(unavailability) {
      // do not apply any EDDs for an unavailable ShippingLine
      return;
    }

    List dateList = sdd.getShippingLineDateList();
    int size = dateList.size();

    for(int i=0;i<size;i++) {
      ShippingLineDate sld = (ShippingLineDate) dateList.get(i);

      // The end of each estimated window becomes the line's date.
      Date date = sld.getEstDeliveryEndDate();
      Long lineKey = sld.getLineKey();
      Long parentLineKey = sld.getParentLineKey();

      setDeliveryDate(date, lineKey);      
    }
  }

  /**
   * Sets the estimated delivery date of the line.
   */
  private void setDeliveryDate(Date date, Long lineKey) throws CommerceException {
    // Looks up the line by key. Lines that are not eligible, or that received a null date, get
    // their estimate cleared instead of set.
    try {
      IOrderInquiryListLineItem line = (IOrderInquiryListLineItem)getLineItem(lineKey);
      // only elligible for EDD / showable lines setEDD
      boolean lineShouldHaveEDDSet = line.isElligibleForEstimatedDeliveryDate();
      OrderInquiryListLineItemBean lineBean = (OrderInquiryListLineItemBean)line.getDataBean();
      if(lineShouldHaveEDDSet && (date != null)) {
        lineBean.setEstDeliveryDate(new Timestamp(date.getTime()));
      } else {
        lineBean.setEstDeliveryDate(null);
      }
    }catch(Exception ex) {
      ex.printStackTrace();
      throw new CommerceException(ex);
    }
  }

  /**
  * Constructs a list of ShippingLine type beans out of a list
  * of major lines and their minor lines.
  */
  protected List constructShippingLineList(List list) throws InquiryListAPIException, ICCException  {

    // Order is each major line followed by its minor lines, so majors A (minors a1, a2) and B give
    // A, a1, a2, B.
    ArrayList shippingLineList = new ArrayList();

    int size = list.size();

    for(int i=0;i<size;i++) {
      OrderInquiryListLineItem line = (OrderInquiryListLineItem)list.get(i);
      shippingLineList.add(constructShippingLine(line));

      // A null minor-line vector counts as having none.
      Vector minors = line.getMinorLines();
      int minorSize = 0;
      
      if(minors != null) {
        minorSize = minors.size();
      }
      
      if(minorSize > 0) {
        for(int j=0;j<minorSize;j++){
          shippingLineList.add(constructShippingLine((OrderInquiryListLineItem)minors.get(j)));
        }
      }
    }

    return shippingLineList;
  }

  /**
  * Constructs a ShippingLine type bean from the sol sent in.
  * It includes information such as the lineKey and parentLineKey,
  * it does not include any other minor or child lines.
  */
  protected ShippingLine constructShippingLine(OrderInquiryListLineItem line) throws ICCException {
    ShippingLine sl = (ShippingLine) OMWrapper.getObjectByName("com.selnolia.api.appservices.availability.ShippingLine");    
     
    sl.setSKU(line.getDataBean().getSKU());
    sl.setRequiredQty(line.getDataBean().getQuantity());
    sl.setLineKey(line.getDataBean().getLineKey());
    sl.setUnitOfMeasureCode(line.getDataBean().getUnitOfMeasureCode());
    // A major line has a null parent key, which lets the service tell major lines from minor lines
    // in the flat list.
    sl.setParentLineKey(line.getDataBean().getParentLineKey());  //default for a major line is null

    // Aggregated, assembly and configurable components map to the matching availability types, and
    // everything else counts as normal. A configurable line with config flag "P" becomes a PCP
    // configuration and any other flag a non-PCP one.
    Long productComponentType = line.getDataBean().getComponentType();
    Long availabilityComponentType = AvailabilityConstants.PRODUCT_TYPE_NORMAL;
    if (IPresProduct.AGGREGATED.equals(productComponentType)) {
      availabilityComponentType = AvailabilityConstants.PRODUCT_TYPE_AGGREGATED;
    } else if (IPresProduct.ASSEMBLY.equals(productComponentType)) {
      availabilityComponentType = AvailabilityConstants.PRODUCT_TYPE_ASSEMBLY;
    } else if (IPresProduct.CONFIGURABLE.equals(productComponentType)) {
      if ("P".equals(line.getDataBean().getConfigFlag()))
      {
        availabilityComponentType = AvailabilityConstants.PRODUCT_TYPE_PCP_CONFIGURATION;
      } else {
        availabilityComponentType = AvailabilityConstants.PRODUCT_TYPE_NON_PCP_CONFIGURATION;
      }
    }
    sl.setComponentType(availabilityComponentType);
    // Only the exact value "Y" marks the line as ship complete.
    String completeStr = ((OrderInquiryListLineItemBean)line.getDataBean()).getShipComplete();
    if ("Y".equals(completeStr))
    {
      sl.setShipLineComplete(true);
    }
    else
    {
      sl.setShipLineComplete(false);
    }
      
    Long shipMethod = ((OrderInquiryListLineItemBean)line.getDataBean()).getShippingMethodCode();
    sl.setcarrierServiceCode(shipMethod);
    OrderLineItemShipOrderAddressBean addressBean = ((OrderInquiryListLineItemBean)line.getDataBean()).getOrderLineItemShipOrderAddressBean();
    // An address is attached only when the line has its own ship-to, and a failure while building
    // it is rethrown as an ICCException.
    if (addressBean != null)
    {
      // set the address
      try
      {
        Address address = (Address) OMWrapper.getObjectByName("com.selnolia.api.appservices.availability.Address");
        address.setAddressLine1(addressBean.getAddress1());
        address.setAddressLine2(addressBean.getAddress2());
        address.setAddressLine3(addressBean.getAddress3());
        address.setCity(addressBean.getCity());
        address.setCountryCode(addressBean.getCountryCode());
        address.setState(addressBean.getState());
        address.setZipCode(addressBean.getPostalCode());
        sl.setShipToAddress(address);
      } 
      catch (Exception ex){
        throw new ICCException(ex);
      }
    }
    
    return sl;
  }

  /**
   * Gives the inherited collection itself, not a copy.
   */
  protected Hashtable getDirtyConfigurationTable() {
    return dirtyConfigurations;
  }

  /**
   * Gives the inherited collection itself, not a copy.
   */
  protected Vector getDeadConfigurationList() {
    return deadConfigurations;
  }

  /**
   * 
   * @param addressBeans 
   * @param keyPrefix
   * @param ohBean
   * 
   * This method loops through all the payment objects on the header and
   * puts the bill-to address of each payment that is not a gift card
   * payment into addressBeans.  The format of the key is "Bill_N", where
   * "N" is the index of the payment on the header; gift card payments
   * keep their index but get no entry.
   * 
   */
  private void addBillToAdresstoAddressBean(Hashtable addressBeans, String keyPrefix, OILHeaderBean ohBean) {
    // Relies on the header's payment order, so the suffixes line up with the indexes used in
    // payment error names.
    Iterator iter = ohBean.getOILPaymentIterator();
    int jspFieldSuffix = 0;
    String key = "";
    while(iter.hasNext()) {
      IRdOILPayment paymentBean = (IRdOILPayment)iter.next();
      IRdOrderAddress paymentBillToAddress = paymentBean.getCreditCardBillOrderAddressBean();
      key = keyPrefix + "_" + jspFieldSuffix;
      if(paymentBean != null && paymentBean.getPaymentType() != null 
         && paymentBillToAddress != null 
         && paymentBean.getPaymentType().intValue() != 30){
        addressBeans.put(key, paymentBillToAddress);
      }
      jspFieldSuffix++;
    }
  }

  /**
   * 
   * @param prefix
   * @param suffix
   * 
   * Based on the prefix of the field name, this method will return 
   * correct error codes corresponding to attribute name on jsp. 
   * If the prefix starts with "Bill", it will be "Bill" + suffix + "_N"(index).
   */
  private String getAttributeName(String prefix, String suffix) {
    // For example, "Bill_2" with "City" gives "BillCity_2", and "Ship" with "City" gives
    // "ShipCity".
    if(prefix.startsWith("Bill")) {
      return ("Bill" + suffix + prefix.substring(prefix.indexOf("_"), prefix.length()));
    }
    return prefix + suffix;
  }
  /**
   * Builds a new card bill-to address of type 1 from the user's default bill address. When there
   * is none, text fields are blanked and state and country are left unset. The user's title and
   * names are added, and the partner name is used as company name for partners that are neither
   * anonymous-user nor registered-user partners. Keys are not generated here; callers call
   * generateKeys.
   */
  private IDataCreditCardBillOrderAddress getDefaultBillTOAddress(IAccUserContactHelper userContactHelper, IRdPartnerHelper partnerHelper) throws ICCException {
    IRdAddress userBillAddr = null;
    IDataCreditCardBillOrderAddress orderAddress = (IDataCreditCardBillOrderAddress) OMWrapper.getObject(CreditCardBillOrderAddressBean.class);

    try {
      // A ProfileMgrException from the lookup is rethrown as an ICCException before the address is
      // filled.
      userBillAddr = userContactHelper.getDefaultAddressBookAddress(1, true); 
    } catch (ProfileMgrException pme) {
      throw new ICCException(pme);
    }

    orderAddress.setUpdatedBy(CommerceUtils.getCurrentUserKey());
    orderAddress.setCreatedBy(CommerceUtils.getCurrentUserKey());
    orderAddress.setAddressType(new Long(1L));
      
    if(userBillAddr != null) {
      orderAddress.setAddress1(userBillAddr.getAddress1());
      orderAddress.setAddress2(userBillAddr.getAddress2());
      orderAddress.setAddress3(userBillAddr.getAddress3());
      orderAddress.setMailStop(userBillAddr.getMailStop());
      orderAddress.setCity(userBillAddr.getCity());
      orderAddress.setPostalCode(userBillAddr.getPostalCode());
      orderAddress.setCounty(userBillAddr.getCounty());
      orderAddress.setStateCode(userBillAddr.getStateCode());
      orderAddress.setCountryCode(userBillAddr.getCountryCode());
    }
    else {
      orderAddress.setAddress1("");
      orderAddress.setAddress2("");
      orderAddress.setAddress3("");
      orderAddress.setMailStop("");
      orderAddress.setCity("");
      orderAddress.setPostalCode("");
      orderAddress.setCounty("");
    }
    orderAddress.setUserTitleCode(userContactHelper.getDataBean().getUserTitleCode());
    orderAddress.setFirstName(userContactHelper.getDataBean().getFirstName());
    orderAddress.setLastName(userContactHelper.getDataBean().getLastName());

    // For anonymous-user and registered-user partners, the company name is not set, which differs
    // from copyCompanyName, where it is set to null.
    if (!partnerHelper.isAnonymousUserPartner() && !partnerHelper.isRegisteredUserPartner()) {
      orderAddress.setCompanyName(partnerHelper.getDataBean().getPartnerName());
    }
    return orderAddress;
  }  

  private void copyCompanyName(IRdPartnerHelper partnerBean, OrderAddressBean orderAddressBean) throws DataServicesException {
    if (!partnerBean.isAnonymousUserPartner() && !partnerBean.isRegisteredUserPartner()) {
      orderAddressBean.setCompanyName(partnerBean.getDataBean().getPartnerName());
    }
    //otherwise set it to null explicitly since we're not supposed to be copying company names for AU or RU.
    else if (partnerBean.isAnonymousUserPartner() || partnerBean.isRegisteredUserPartner()) {
      // Setting null here overwrites any company name left over from an earlier owner.
      orderAddressBean.setCompanyName(null);
    }
  }
  
  /**
   * Removes every header's payments and then copies the new profile. copyProfileInfo then erases
   * payments again and builds a new payment for each header's supplier when supported.
   */
  protected void copyProfileInfoOnChangeOwner(IAccUserContactHelper userBeanHelper, IRdPartnerHelper partnerBean) throws ICCException {
    // Loop through all the headers (we need to do the payment on each header)
    Iterator iter = ((OrderInquiryListBean)cartBean).getOILHeaderIterator();
     while (iter.hasNext()) {
       OILHeaderBean oilh = (OILHeaderBean)iter.next();
       // The removal runs before the profile copy, so no payment from the earlier owner stays on
       // the header.
       removeAllPaymentObjectsFromHeader(oilh);
       copyProfileInfo(userBeanHelper, partnerBean, oilh);
     }
  }

  /**
  * Remove all existing OILPayment Objects from the header so that when
  * the copyPaymentInfo method is called, the created payment objects are
  * not accumulating.
  */
  protected void removeAllPaymentObjectsFromHeader(OILHeaderBean oilh) throws ICCException {
     // Calls erase on each payment bean found on the header. The copy methods call this before
     // adding payments, so payments do not pile up.
     ListIterator paymentIter = oilh.getOILPaymentIterator();
     while(paymentIter.hasNext()) {
      OILPaymentBean paymentBean = (OILPaymentBean)paymentIter.next();
      paymentBean.erase();
     }
  }
  
}
