/*
 * Serves pricing requests for catalog lines, whole carts and coupon checks. It turns request beans
 * into PricingLineItem vectors or a PricingCart, runs them through PriceCheckAPI, and turns the
 * priced results back into reply beans. Each public pricing entry point first calls setTargetUser,
 * which stores the buyer's user key, partner key, level and type in instance fields; the later
 * coupon and pricing steps of that call read those fields, so the order matters. Currency,
 * customer type and shipping method codes are resolved to keys through lookups cached in
 * per-instance maps. Request dates are shifted from UTC into the JVM's default zone for pricing
 * and shifted back in the reply, and external reference IDs travel alongside the items by list
 * position.
 */
package com.selnolia.apps.pricingMgr.pricingService.bizlet;

import com.selnolia.api.apps.appUtils.FormattingUtils;
import com.selnolia.api.apps.appUtils.flowContext.IFlowContext;
import com.selnolia.api.apps.appUtils.flowContext.IFlowManager;
import com.selnolia.api.apps.appUtils.util.AppsLookupHelper;
import com.selnolia.api.apps.pricingMgr.APIPriceListAttribute;
import com.selnolia.api.apps.pricingMgr.IAuxiliaryPrice;
import com.selnolia.api.apps.pricingMgr.PriceCheckAPI;
import com.selnolia.api.apps.pricingMgr.PricingActionRecord;
import com.selnolia.api.apps.pricingMgr.PricingCart;
import com.selnolia.api.apps.pricingMgr.PricingDiscount;
import com.selnolia.api.apps.pricingMgr.PricingLineItem;
import com.selnolia.api.apps.pricingMgr.SupplierPrice;
import com.selnolia.api.apps.pricingMgr.SupplierShippingInfoBean;
import com.selnolia.api.apps.pricingMgr.coupons.CouponsAPI;
import com.selnolia.api.apps.pricingMgr.coupons.IRdBizCoupon;
import com.selnolia.api.apps.pricingMgr.pricingService.bizlet.PricingServiceBizlet;
import com.selnolia.api.apps.profileMgr.ProfileMgrException;
import com.selnolia.api.apps.profileMgr.partnerMgr.IPartnerMgrAPI;
import com.selnolia.api.apps.profileMgr.userMgr.IUserMgrAPI;
import com.selnolia.api.context.DomainPartnerHelper;
import com.selnolia.api.dataservices.DsQueryOperators;
import com.selnolia.api.dataservices.IDsQuery;
import com.selnolia.api.dataservices.QueryHelper;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.api.objmgr.ObjMgrException;
import com.selnolia.api.preferences.LegacyPreferences;
import com.selnolia.api.xml.DOMSerializer;
import com.selnolia.bean.simple.AuxiliaryPriceBean;
import com.selnolia.bean.simple.CouponValidationBean;
import com.selnolia.bean.simple.CustomFieldBean;
import com.selnolia.bean.simple.DistributedHeaderAdjustmentBean;
import com.selnolia.bean.simple.IRdLightWeightPartner;
import com.selnolia.bean.simple.IRdUser;
import com.selnolia.bean.simple.PricingAdjustmentBean;
import com.selnolia.bean.simple.PricingCartItemBean;
import com.selnolia.bean.simple.PricingCartServiceReplyBean;
import com.selnolia.bean.simple.PricingCartServiceRequestBean;
import com.selnolia.bean.simple.PricingCouponBean;
import com.selnolia.bean.simple.PricingLineItemBean;
import com.selnolia.bean.simple.PricingLineServiceReplyBean;
import com.selnolia.bean.simple.PricingLineServiceRequestBean;
import com.selnolia.bean.simple.PricingSupplierPriceBean;
import com.selnolia.bean.simple.ShippingInfoBean;
import com.selnolia.dcm.bizlet.BizletSession;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.TimeZone;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Keeps buyer state and lookup caches in instance fields, so one instance carries state from one
 * call into the next. The caches persist across calls, while the buyer fields are overwritten at
 * the start of validateCoupon, getCartPrice and getCatalogPrice.
 */
public class PricingServiceBizletImpl implements PricingServiceBizlet {

  final int ROUNDING_MODE = BigDecimal.ROUND_HALF_EVEN;
  final int DECIMALS = 6;

  /**
   * Returned by getSupplierOrgCode when the partner lookup fails, so a reply bean then carries a
   * null supplier org code instead of raising an error.
   */
  final String UNKNOWN_SUPPLIER_ORG_CODE = null;

  /**
   * Adjustment types written to reply beans: CART for header adjustments, SKU for distributed
   * adjustments whose record has discount type 1, and COUPON for coupon records. The subtypes
   * follow rule category 10 or 20.
   */
  final String ADJUSTMENT_CART_TYPE = "CART";
  final String ADJUSTMENT_LINEITEM_TYPE = "SKU";
  final String ADJUSTMENT_COUPON_TYPE = "COUPON";
  final String ADJUSTMENT_SUBTYPE_PRICING = "PRICING";
  final String ADJUSTMENT_SUBTYPE_SHIPPING = "SHIPPING";

  /**
   * Status strings reported per coupon. The INVALID and related values come from
   * getCouponValidationStatus, while APPLIED and NOT APPLICABLE replace VALID COUPON in cart
   * replies once the priced header discounts have been examined.
   */
  final String INVALID_COUPON_ASSIGNMENT = "INVALID COUPON ASSIGNMENT";
  final String VALID_COUPON = "VALID COUPON";
  final String INVALID_COUPON = "INVALID COUPON";
  final String INVALID_COUPON_CURRENCY = "INVALID CURRENCY";
  final String INVALID_COUPON_CUSTOMER_TYPE = "INVALID CUSTOMER TYPE";
  final String INVALID_COUPON_EXPIRED = "EXPIRED COUPON";
  final String INVALID_COUPON_NOT_EFFECTIVE = "NOT EFFECTIVE COUPON";
  final String COUPON_NOT_ENBABLED = "NOT ENABLED COUPON";
  final String COUPON_NOT_APPLICABLE = "NOT APPLICABLE";
  final String COUPON_APPLIED = "APPLIED";

  /**
   * Buyer context filled by setTargetUser at the start of each pricing call and read by later
   * steps of that call. partnerLevel and partnerType are left as they were when setTargetUser is
   * told not to refresh them for an anonymous buyer.
   */
  private Long partnerType;
  private Long partnerLevel;
  private Long partnerKey;
  private Long targetUserKey;
  /**
   * Caches from request codes to internal keys; entries are never removed. A null key returned by
   * a lookup is stored before the caller throws, and because get then yields null, the same code
   * is looked up again on the next call.
   */
  private Map<String, Long> mapCurrencyID_CurrencyKey = new HashMap<String, Long>();
  private Map<String, Long> mapCustomerType_CustomerKey = new HashMap<String, Long>();
  private Map<String, Long> mapShippingMethod_ShippingMethodKey = new HashMap<String, Long>();

  private static Logger log = LogManager.getLogger(PricingServiceBizletImpl.class);

  /**
   * Only logs; no state is taken from bizSession.
   */
  public void init(BizletSession bizSession) {
    if (log.isDebugEnabled()) {
      log.debug("init()");
    }
  }

  /**
   * Builds the catalog input items in request order and appends each item's external reference ID
   * to refIDList at the same index; getCatalogPrice later uses that index to match priced items to
   * reference IDs. The first blank SKU aborts with ICCException, and an empty iterator yields an
   * empty vector.
   */
  private Vector<PricingLineItem> getInputLineItemVector(ListIterator lineItemIterator,
                                                         String currency,
                                                         Long customerType,
                                                         List<String> refIDList) throws ICCException {
    Vector<PricingLineItem> inputLineItemVector = new Vector<PricingLineItem>();
    if (lineItemIterator.hasNext()) {
      //iterate over items and fill vector
      while (lineItemIterator.hasNext()) {
        // The iterator must yield PricingLineItemBean objects, or this cast throws
        // ClassCastException.
        PricingLineItemBean lineItemBean = (PricingLineItemBean) lineItemIterator.next();

        //set up the item
        PricingLineItem lineItem = new PricingLineItem();

        //set sku
        String SKU = lineItemBean.getSKU();
        if (isEmptyOrNull(SKU)) {
          throw new ICCException("Missing mandatory field: SKU");
        }
        lineItem.setSKU(lineItemBean.getSKU());

        //set supplier key
        String supplierOrgCode = lineItemBean.getSupplierOrgCode();
        // A blank supplier org code leaves the supplier ID unset for the pricing engine to choose.
        // A non-blank code must resolve, or getSupplierKey throws and the whole request fails.
        if (isEmptyOrNull(supplierOrgCode)) {
          //do nothing
        } else {
          Long supplierKey = getSupplierKey(supplierOrgCode);
          lineItem.setSupplierID(supplierKey);
        }

        //set quantity
        Long quantity = lineItemBean.getQuantity();
        // A missing quantity defaults to one, so a line without a quantity is priced for a single
        // unit.
        if (quantity == null) quantity = 1L;
        lineItem.setQuantity(quantity);

        //set currency
        lineItem.setCurrency(currency);

        //set customer type
        lineItem.setVerticalMarket(customerType);

        //add the item to vector
        inputLineItemVector.add(lineItem);
        //add reference ID
        refIDList.add(lineItemBean.getExternalRefID());
      }
    }

    return inputLineItemVector;
  }


  /**
   * Same mapping as getInputLineItemVector, plus freeze and shipping flags. A frozen item keeps
   * the caller's unit price as its list price and is marked filled. Shipping flags are copied only
   * when the cart carries an external shipping charge.
   */
  private Vector<PricingLineItem> getInputCartItemVector(ListIterator cartItemIterator,
                                                         String currency,
                                                         Long customerType,
                                                         List<String> refIDList,
                                                         boolean checkShipping) throws ICCException {
    Vector<PricingLineItem> inputLineItemVector = new Vector<PricingLineItem>();
    if (cartItemIterator.hasNext()) {
      //iterate over items and fill vector
      while (cartItemIterator.hasNext()) {
        // The iterator must yield PricingCartItemBean objects, or this cast throws
        // ClassCastException.
        PricingCartItemBean lineItemBean = (PricingCartItemBean) cartItemIterator.next();

        //set up the item
        PricingLineItem lineItem = new PricingLineItem();

        //set sku
        String SKU = lineItemBean.getSKU();
        if (isEmptyOrNull(SKU)) {
          throw new ICCException("Missing mandatory field: SKU");
        }
        lineItem.setSKU(SKU);

        //set supplier key
        String supplierOrgCode = lineItemBean.getSupplierOrgCode();
        if (isEmptyOrNull(supplierOrgCode)) {
          //do nothing
        } else {
          Long supplierKey = getSupplierKey(supplierOrgCode);
          lineItem.setSupplierID(supplierKey);
        }

        //set quantity
        Long quantity = lineItemBean.getQuantity();
        if (quantity == null) quantity = 1L;
        lineItem.setQuantity(quantity);

        //set freezeFlag
        Boolean freezeFlag = lineItemBean.getFreezeFlag();
        // Only an explicit TRUE freezes the item; null and FALSE both leave it for normal pricing.
        if (freezeFlag != null && freezeFlag) {
          lineItem.setFreezeFlag(true);
          //set unit price
          BigDecimal unitPrice = lineItemBean.getUnitPrice();
          // A frozen item without a unit price is priced at zero instead of being rejected.
          if (unitPrice == null) unitPrice = new BigDecimal(0.0);
          lineItem.setListPrice(unitPrice);
          //mark the item as already filled
          lineItem.setFilledFlag(true);
          //if supplier id is not provided frozen items default to storefront
          if (isEmptyOrNull(supplierOrgCode)) {
            //set default supplier id to storefront key
            Long defaultSupplierID = DomainPartnerHelper.getDomainPartnerManager().getCurrentPartner().getStorefrontKey();
            lineItem.setSupplierID(defaultSupplierID);
          }
        }

        //set currency
        lineItem.setCurrency(currency);

        //set customer type
        lineItem.setVerticalMarket(customerType);

        //set the shipping specific fields for the item
        if (checkShipping) {
          // Both flags default to true when absent, so each item counts as shippable and eligible
          // for shipping discounts unless the request says otherwise.
          Boolean isEligibleForShippingDiscounts = lineItemBean.getEligibleForShippingDiscounts();
          isEligibleForShippingDiscounts = (isEligibleForShippingDiscounts != null) ? isEligibleForShippingDiscounts.booleanValue() : true;
          lineItem.setEligibleForShipDiscounts(isEligibleForShippingDiscounts);

          Boolean willBeShipped = lineItemBean.getWillBeShipped();
          willBeShipped = (willBeShipped != null) ? willBeShipped.booleanValue() : true;
          lineItem.setShippable(willBeShipped);
        }

        //add the item to vector
        inputLineItemVector.add(lineItem);
        //add reference ID
        refIDList.add(lineItemBean.getExternalRefID());
      }
    }

    return inputLineItemVector;
  }

  /**
   * Coupons reach the pricing engine as PricingLineItem objects whose SKU holds the coupon ID.
   * Blank IDs are dropped silently, so this vector may be shorter than the request's coupon list.
   */
  private Vector<PricingLineItem> getInputCouponVector(ListIterator couponItr) {
    Vector<PricingLineItem> inputCouponVector = new Vector<PricingLineItem>();
    if (couponItr.hasNext()) {
      while (couponItr.hasNext()) {
        PricingCouponBean couponBean = (PricingCouponBean) couponItr.next();
        String couponID = couponBean.getCouponID();
        if (isEmptyOrNull(couponID)) {
          continue;
        } else {
          //set up the item
          PricingLineItem couponItem = new PricingLineItem();
          couponItem.setSKU(couponBean.getCouponID());
          inputCouponVector.add(couponItem);
        }
      }
    }

    return inputCouponVector;
  }

  /**
   * Resolves buyer, currency and customer type the same way as getCartPrice, then stamps a
   * validation status on each coupon. It returns the same bean it received instead of a new one. A
   * missing currency, or an unknown user, currency or customer type, ends the call with
   * ICCException before any coupon is checked.
   */
  public CouponValidationBean validateCoupon(CouponValidationBean couponValidationBean) throws ICCException {
    long t1 = System.currentTimeMillis();

    if (log.isDebugEnabled()) {
      log.debug("START: validateCoupon");
    }

    //input
    CouponValidationBean couponBean = couponValidationBean;
    if (log.isDebugEnabled()) {
      log.debug("Incoming couponBean");
      try {
        // Debug output goes to standard output, not to the logger; a serialization failure is
        // printed and then ignored.
        DOMSerializer.prettyPrint(couponBean.serializeToXml(), System.out);
      }
      catch (Exception e) {
        e.printStackTrace();
      }
    }

    String buyerUser = couponBean.getBuyerUser();
    // Must come before getCouponValidationStatus, which relies on targetUserKey and the partner
    // fields set here.
    setTargetUser(buyerUser, true);

    String currency = couponBean.getCurrency();
    if (isEmptyOrNull(currency)) {
      throw new ICCException("Missing mandatory field: Currency");
    }
    Long currencyKey = getCurrencyKey(currency);

    //if CustomerTypeCode is specified it overrides customerType
    Long customerKey = null;
    String customerType = couponBean.getCustomerType();
    Long customerTypeCode = couponBean.getCustomerTypeCode();
    customerKey = evaluateCustomerTypeCode(customerType, customerTypeCode);

    ListIterator listItr = couponBean.getPricingCouponIterator();
    while (listItr.hasNext()) {
      PricingCouponBean coupon = (PricingCouponBean) listItr.next();
      // Each coupon's status is overwritten in place; a blank coupon ID gets a null status.
      coupon.setCouponStatus(getCouponValidationStatus(coupon.getCouponID(), partnerLevel, partnerKey, currencyKey, customerKey));
    }

    // Writes back the customer type exactly as received, so the reply does not show the default
    // type that evaluateCustomerTypeCode may have used for the key.
    couponBean.setCustomerType(customerType);

    long t2 = System.currentTimeMillis();

    if (log.isDebugEnabled()) {
      log.debug("Total time taken in this call =" + (t2 - t1) + "ms");
      log.debug("END: validateCoupon");
    }

    return couponBean;
  }

  /**
   * Whitespace-only strings count as empty; for example "  " fails the same checks as null.
   */
  private boolean isEmptyOrNull(String value) {
    return ((value == null) || (value.trim().length() == 0));
  }

  /**
   * Maps the coupon's isValid result code to a status string. A blank ID gives null. INVALID
   * COUPON results when the coupon is not found, for codes not listed, or when any exception
   * occurs; the exception is printed and the default set before the try is kept. Code 20 is split
   * by end date: an end date before now gives EXPIRED COUPON, otherwise NOT EFFECTIVE COUPON.
   */
  private String getCouponValidationStatus(String couponID, Long partnerLevel, Long partnerType, Long currencyCode, Long customerType) {
    IRdBizCoupon bizCoupon = null;

    if (log.isDebugEnabled()) {
      log.debug("Checking validity for coupon " + couponID);
    }

    String status = null;
    if (isEmptyOrNull(couponID)) {
      return status;
    }

    //default invalid coupon status
    status = INVALID_COUPON;

    try {
      bizCoupon = CouponsAPI.getCoupon(couponID);
      if (bizCoupon == null) {
        status = INVALID_COUPON;
        return status;
      }

      // isValid receives the buyer key stored by setTargetUser, so the same coupon can get a
      // different result for a different buyer.
      switch (bizCoupon.isValid(currencyCode, customerType, targetUserKey)) {

        case 0: {
          status = VALID_COUPON;
          break;
        }
        case 10: {
          status = INVALID_COUPON;
          break;
        }
        case 20: {
          // The end date is compared against the current clock, not against a request's pricing
          // date.
          if (bizCoupon.getEndDate().before(new Date(System.currentTimeMillis()))) {
            status = INVALID_COUPON_EXPIRED;
          } else {
            status = INVALID_COUPON_NOT_EFFECTIVE;
          }
          break;
        }
        case 30: {
          status = INVALID_COUPON;
          break;
        }
        case 40: {
          status = INVALID_COUPON;
          break;
        }
        case 50: {
          status = INVALID_COUPON_CUSTOMER_TYPE;
          break;
        }
        case 60: {
          status = INVALID_COUPON_CURRENCY;
          break;
        }
        case 70: {
          status = COUPON_NOT_ENBABLED;
          break;
        }
        case 80: {
          status = INVALID_COUPON_ASSIGNMENT;
          break;
        }
        default: {
          status = INVALID_COUPON;
        }
      }
    }
    catch (Exception e) {
      e.printStackTrace();
    }

    if (log.isDebugEnabled()) {
      log.debug("Coupon validity status:" + status);
    }

    return status;
  }

  /**
   * Fills targetUserKey, partnerKey, partnerLevel and partnerType, and sets the flow's effective
   * user. A named buyer is looked up by login and supplies all four fields; an unknown login or
   * any lookup failure becomes ICCException "INVALID USER [login]". A blank buyer uses the
   * storefront's anonymous user and partner keys. After a successful lookup partnerUpdateRequired
   * is reset to false, so only the anonymous path can refresh level and type from the flow's
   * effective partner.
   */
  private void setTargetUser(String buyerUser, boolean partnerUpdateRequired) throws ICCException {
    IFlowContext currentFlow = getCurrentFlow();
    if (!isEmptyOrNull(buyerUser)) {
      IRdUser userBean = null;
      try {
        IUserMgrAPI iUserMgrAPI = (IUserMgrAPI) OMWrapper.getObject(IUserMgrAPI.class);
        IDsQuery query = QueryHelper.newWhereClause("UserLogin", DsQueryOperators.EQUALS, buyerUser);
        // Uses the unrestricted user helper with a query matching UserLogin exactly against the
        // given name.
        userBean = iUserMgrAPI.unrestrictedGetUserHelper(null, query).getDataBean();
        if (userBean == null) {
          // Thrown inside the try, so the catch below wraps it into the INVALID USER message with
          // this exception as its cause.
          throw new ICCException("USER NOT FOUND");
        }
        targetUserKey = userBean.getUserKey();
        partnerKey = userBean.getPartnerKey();
        partnerLevel = userBean.getPartnerLevelCode();
        partnerType = userBean.getPartnerTypeCode();
        // Level and type already come from the user record, so the effective-partner step below is
        // skipped.
        partnerUpdateRequired = false;

      }
      catch (Exception ex) {
        StringBuffer sb = new StringBuffer("INVALID USER [");
        sb.append(buyerUser).append("]");
        throw new ICCException(sb.toString(), ex);
      }
      currentFlow.setEffectiveUser(targetUserKey);
    } else {
      // Anonymous pricing: both keys belong to the current storefront's anonymous user and
      // partner. partnerLevel and partnerType change only if partnerUpdateRequired is true.
      Long storeFrontKey = DomainPartnerHelper.getDomainPartnerManager().getCurrentPartner().getStorefrontKey();
      IPartnerMgrAPI iPartnerMgrAPI =
        (IPartnerMgrAPI) OMWrapper.getObjectByName("com.selnolia.api.apps.profileMgr.partnerMgr.IPartnerMgrAPI");
      partnerKey = iPartnerMgrAPI.getAnonymousUserPartnerKeyForStorefront(storeFrontKey);
      targetUserKey = iPartnerMgrAPI.getAnonymousUserKeyForStorefront(storeFrontKey);
      currentFlow.setEffectiveUser(targetUserKey);
    }

    // Reads the effective partner after setEffectiveUser has run above; with no effective partner,
    // both level and type become null.
    if (partnerUpdateRequired) {
      IRdLightWeightPartner currentPartner = currentFlow.getEffectivePartner();
      if (currentPartner == null) {
        //set defaults
        partnerLevel = null;
        partnerType = null;
      } else {
        partnerLevel = currentPartner.getPartnerLevelCode();
        partnerType = currentPartner.getPartnerTypeCode();
      }
    }
  }

  /**
   * Read only when a request gives neither a customer type nor a code; a blank preference value
   * makes getCustomerKey throw.
   */
  private String getDefaultCustomerType() {
    return LegacyPreferences.getString("C3_Pricing.defaultCustomerType");
  }


  /*
  copies the custom fields of the line item to the bean,
  using toString() of each field value
  */
  private void populateCustomFields(PricingLineItem lineItem, PricingLineItemBean lineItemBean) throws ICCException {

    // Every value must be non-null, because toString is called on each. A null map leaves the bean
    // untouched. Cart item beans arrive here too, since getPricingCartItemBean passes one as the
    // PricingLineItemBean argument.
    Map<String, Object> customFields = lineItem.getCustomFields();
    if (customFields != null) {
      for (String key : customFields.keySet()) {
        CustomFieldBean fieldBean = new CustomFieldBean();
        fieldBean.setName(key);
        fieldBean.setValue(customFields.get(key).toString());
        lineItemBean.addCustomField(fieldBean);
      }
    }
  }

  /**
   * Prices a whole cart. It resolves buyer, currency and customer type, validates the optional
   * shipping input, and builds a PricingCart of items and coupons. It then calls
   * PriceCheckAPI.checkPriceAndShipping and converts items, header adjustments, coupon statuses
   * and totals into a new reply bean. Shipping is computed only when the request carries a
   * non-negative external shipping charge. In that case ship complete must be Y or N and a
   * shipping method must resolve, or ICCException is thrown.
   */
  public PricingCartServiceReplyBean getCartPrice(PricingCartServiceRequestBean pricingCartServiceRequestBean) throws
                                                                                                               ICCException {
    long t1 = System.currentTimeMillis();

    if (log.isDebugEnabled()) {
      log.debug("START:getCartPrice()");
    }

    //output bean
    PricingCartServiceReplyBean respBean = null;

    //input bean
    PricingCartServiceRequestBean reqBean = pricingCartServiceRequestBean;

    //external reference ID list
    List<String> refIDList = new ArrayList<String>();

    if (log.isDebugEnabled()) {
      log.debug("Incoming request bean:");
      try {
        DOMSerializer.prettyPrint(pricingCartServiceRequestBean.serializeToXml(), System.out);
      }
      catch (Exception e) {
        e.printStackTrace();
      }
    }


    //get date
    Timestamp effectiveDate = reqBean.getDate();
    // Without a request date, pricing uses the current time. A supplied date is treated as UTC and
    // shifted into the default zone; the reply converts it back with LocalToUTC.
    if (effectiveDate == null) {
      effectiveDate = new Timestamp(System.currentTimeMillis());
    } else {
      effectiveDate = UTCtoLocal(effectiveDate);
    }

    //get the buyerUser
    String buyerUser = reqBean.getBuyerUser();
    // Must run before the PricingCart is built, because the cart constructor receives partnerKey,
    // partnerType, partnerLevel and targetUserKey from the fields set here.
    setTargetUser(buyerUser, true);

    //get currency
    String currency = pricingCartServiceRequestBean.getCurrency();
    if (isEmptyOrNull(currency)) {
      throw new ICCException("Missing mandatory field: Currency");
    }
    Long currencyKey = getCurrencyKey(currency);

    //run rules flag
    Boolean runRulesFlag = reqBean.getRunRulesFlag();
    // Rules run unless the request explicitly says false.
    runRulesFlag = (runRulesFlag != null) ? runRulesFlag.booleanValue() : true;

    //distributed header flag
    Boolean distributeDiscounts = reqBean.getDistributeHeaderAdjustments();
    // An explicit request value wins; otherwise the C3_Orders.DistributedHeaderAdjustment
    // preference decides, with false as its default.
    distributeDiscounts = (distributeDiscounts != null) ? distributeDiscounts.booleanValue() : LegacyPreferences.getBoolean("C3_Orders.DistributedHeaderAdjustment", false);

    //if CustomerTypeCode is specified it overrides customerType
    Long customerKey = null;
    String customerType = reqBean.getCustomerType();
    Long customerTypeCode = reqBean.getCustomerTypeCode();
    customerKey = evaluateCustomerTypeCode(customerType, customerTypeCode);

    //check if ShippingInfoBean is provided
    boolean checkShipping = false;
    ShippingInfoBean shippingBean = reqBean.getShippingInfoBean();
    BigDecimal externalShippingCharge = null;
    String shipCompleteStatus = null;
    String shippingMethod = null;
    BigDecimal totalShippingAdjustment = null;
    BigDecimal adjustedShippingCharge = null;

    if (shippingBean != null) {
      externalShippingCharge = shippingBean.getExternalShippingCharge();
      shipCompleteStatus = shippingBean.getShipCompleteStatus();
      shippingMethod = shippingBean.getShippingMethod();
    }

    //shipping method field check
    Long shippingMethodKey = null;
    // A missing or negative external charge skips shipping entirely, so ship complete and shipping
    // method are not validated here. For example, a charge of -1 counts as no shipping input,
    // while 0 still turns shipping on. fillPricingCartWithAddress later only logs a bad ship
    // complete value.
    if ((externalShippingCharge != null) && (externalShippingCharge.doubleValue() >= 0)) {
      //check ship complete field
      if (isEmptyOrNull(shipCompleteStatus) || (!(shipCompleteStatus.equalsIgnoreCase("Y")
                                                  || shipCompleteStatus.equalsIgnoreCase("N")))) {
        StringBuffer error = new StringBuffer("INVALID SHIP COMPLETE STATUS [");
        error.append(shipCompleteStatus).append("]");
        throw new ICCException(error.toString());
      }

      //check shipping method
      if (isEmptyOrNull(shippingMethod)) {
        StringBuffer error = new StringBuffer("INVALID SHIPPING METHOD [");
        error.append(shippingMethod).append("]");
        throw new ICCException(error.toString());
      } else {
        shippingMethodKey = getShippingMethodKey(shippingMethod);
      }

      // Drives the item shipping flags, the cart's shipping charge map and the shipping totals
      // below.
      checkShipping = true;
    }

    //get cart items iterator
    ListIterator lineItr = reqBean.getPricingCartItemIterator();

    //populate input item vector from the incoming pricingCartServiceRequestBean
    Vector<PricingLineItem> inputCartItemVector = getInputCartItemVector(lineItr, currency, customerKey, refIDList, checkShipping);

    //get coupons iterator
    ListIterator couponItr = reqBean.getPricingCouponIterator();

    //populate input coupon item vector from the incoming pricingCartServiceRequestBean
    Vector inputCouponVector = getInputCouponVector(couponItr);

    boolean runRulesAgainstExistingShippingCharges = false;

    //get input cart
    PricingCart inputPricingCart = new PricingCart(inputCartItemVector, inputCouponVector, customerKey, currencyKey, partnerKey, partnerType, partnerLevel, targetUserKey);

    // The external charge is handed over as a double via doubleValue, so the engine sees the
    // charge at double precision.
    if (checkShipping) {
      //fill input cart with the external shipping charge
      fillShippingChargeInfo(inputPricingCart, externalShippingCharge.doubleValue());

      //set run rules against external charges
      runRulesAgainstExistingShippingCharges = true;
    }

    // Set on every cart, so a cart without shipping input explicitly runs rules without existing
    // shipping charges.
    inputPricingCart.runRulesAgainstExistingShippingCharges(runRulesAgainstExistingShippingCharges);

    // Fill the shipping method and ship complete status for the storefront supplier
    fillPricingCartWithAddress(inputPricingCart, shippingMethodKey, shipCompleteStatus);


    //set effective pricing date
    inputPricingCart.setEffectivePricingDate(effectiveDate);

    //set run rules check
    inputPricingCart.setRunRules(runRulesFlag);

    //declare outputs
    Vector<PricingLineItem> outputLineItemVector = null;
    Vector<PricingLineItem> outputCouponVector = null;
    Vector<PricingActionRecord> outputCartDiscountVector = null;
    PricingCart outputPricingCart = null;


    long t2 = System.currentTimeMillis();
    if (log.isDebugEnabled()) {
      log.debug("START: Call to PriceCheckAPI");
    }
    // The cart is priced with shipping only when checkShipping is true; distributeDiscounts is
    // passed through as resolved above.
    outputPricingCart = PriceCheckAPI.checkPriceAndShipping(inputPricingCart, partnerKey, checkShipping, distributeDiscounts.booleanValue());

    //add absolute discounts
    outputPricingCart.fillInAbsoluteDiscountValues();
    if (log.isDebugEnabled()) {
      log.debug("END: Call to PriceCheckAPI");
    }

    // The span from t2 to t3 covers the engine call and fillInAbsoluteDiscountValues.
    long t3 = System.currentTimeMillis();

    outputLineItemVector = outputPricingCart.getLineItems();
    outputCouponVector = outputPricingCart.getCouponLineItems();
    outputCartDiscountVector = outputPricingCart.getDiscounts();

    //populate output bean
    respBean = new PricingCartServiceReplyBean();

    //total adjustment computation
    BigDecimal totalAdjustments = null;
    BigDecimal totalPrice = null;
    BigDecimal subTotal = outputPricingCart.getCartTotalBeforeAdjustments();

    // With shipping, the totals fold in the adjusted charge. Example: subtotal 100, total discount
    // 10, external charge 8 and shipping discount 3 give a shipping adjustment of -3 and an
    // adjusted charge of 5. Total adjustments are then -10 + 5 = -5 and the total price is 95. The
    // shipping bean from the request is updated in place and echoed in the reply.
    if (checkShipping) {
      // Discount totals come back as positive doubles and are negated here; BigDecimal.valueOf
      // uses the double's canonical string form.
      totalShippingAdjustment = BigDecimal.valueOf(outputPricingCart.getTotalShipDiscount() * -1.0);
      adjustedShippingCharge = externalShippingCharge.add(totalShippingAdjustment);
      shippingBean.setAdjustedShippingCharge(getRounded(adjustedShippingCharge));
      shippingBean.setTotalShippingChargeAdjustment(getRounded(totalShippingAdjustment));

      totalAdjustments = BigDecimal.valueOf(outputPricingCart.getTotalDiscount() * -1.0);
      totalPrice = subTotal.add(totalAdjustments);
      totalPrice = totalPrice.add(adjustedShippingCharge);
      totalAdjustments = totalAdjustments.add(adjustedShippingCharge);
    } else {
      // Without shipping, the engine's adjustments total is used as is and added to the subtotal.
      totalAdjustments = outputPricingCart.getAdjustmentsTotal();
      totalPrice = subTotal.add(totalAdjustments);
    }

    //set out output bean from here
    respBean.setDate(LocalToUTC(effectiveDate));
    respBean.setCartTotalAdjustment(getRounded(totalAdjustments));
    respBean.setCartSubTotal(getRounded(subTotal));
    respBean.setCartTotalPrice(getRounded(totalPrice));
    respBean.setDistributeHeaderAdjustments(distributeDiscounts);
    respBean.setCurrency(currency);
    respBean.setCustomerType(customerType);
    respBean.setCustomerTypeCode(customerTypeCode);
    respBean.setBuyerUser(buyerUser);
    respBean.setRunRulesFlag(runRulesFlag);

    // Output items are matched to reference IDs by index. This relies on the engine returning
    // items in input order and no more items than were sent; otherwise refIDList.get throws
    // IndexOutOfBoundsException.
    if (outputLineItemVector != null) {
      int lineItemCount = outputLineItemVector.size();
      for (int i = 0; i < lineItemCount; i++) {
        PricingLineItem lineItem = outputLineItemVector.get(i);
        PricingCartItemBean cartItemBean = getPricingCartItemBean(lineItem);
        cartItemBean.setExternalRefID(refIDList.get(i));
        respBean.addPricingCartItem(cartItemBean);
      }


      // Header adjustments are reported only when the item vector is non-null. Records with a
      // negative quantityAppliedTo are skipped, and getPricingAdjustmentBean may drop more.
      if (outputCartDiscountVector != null) {
        int discountCount = outputCartDiscountVector.size();
        for (int i = 0; i < discountCount; i++) {
          PricingActionRecord record = outputCartDiscountVector.get(i);
          //ignore header adjustments with negative quantity appliedTo
          if (!(record.getQuantityAppliedTo() >= 0)) continue;
          PricingAdjustmentBean priceAdjustmentBean = getPricingAdjustmentBean(record);
          if (priceAdjustmentBean != null) {
            respBean.addPricingAdjustment(priceAdjustmentBean);
          }
        }
      }

      // Each coupon is revalidated using the partner key PriceCheckAPI reports for the current
      // call. A VALID COUPON is then refined to APPLIED or NOT APPLICABLE from the header
      // discounts; any other status is reported as is.
      if (outputCouponVector != null) {
        int couponCount = outputCouponVector.size();

        for (int i = 0; i < couponCount; i++) {
          PricingLineItem couponItem = outputCouponVector.get(i);
          String couponID = couponItem.getSKU();
          PricingCouponBean couponBean = new PricingCouponBean();
          couponBean.setCouponID(couponID);
          String couponStatus = getCouponValidationStatus(couponID, partnerLevel, PriceCheckAPI.getCurrentPartnerKey(), currencyKey, customerKey);
          if ((couponStatus != null) &&
                couponStatus.equals(VALID_COUPON)) {
            //set the coupon application status to NOT APPLICABLE or APPLIED
            String couponApplicationStatus = getCouponApplicationStatus(couponID, outputCartDiscountVector);
            couponStatus = couponApplicationStatus;
          }
          couponBean.setCouponStatus(couponStatus);
          respBean.addPricingCoupon(couponBean);
        }
      }
    }

    // The request's shipping bean is echoed even when no charge was given; in that case it is
    // unchanged.
    if (shippingBean != null) {
      respBean.addShippingInfo(shippingBean);
    }

    if (log.isDebugEnabled()) {
      //debug:print out XML
      try {
        DOMSerializer.prettyPrint(respBean.serializeToXml(), System.out);
      }
      catch (Exception e) {
        e.printStackTrace();
      }
    }

    long t4 = System.currentTimeMillis();
    if (log.isDebugEnabled()) {
      log.debug("Total time for this call =" + (t4 - t1) + "ms");
      log.debug("Total time for priceCheck API call =" + (t3 - t2) + "ms");
      log.debug("END:getCartPrice()");
    }

    return respBean;
  }

  /**
   * Scans every header discount and keeps the outcome of the last record whose ID matches
   * couponID, ignoring case. The ID is the coupon ID for coupon records and the SKU otherwise.
   * Discount type 2, or zero absolute and percent discounts, mean NOT APPLICABLE; anything else
   * means APPLIED. With no match or an empty vector the result stays NOT APPLICABLE.
   */
  private String getCouponApplicationStatus(String couponID, Vector<PricingActionRecord> discountVector) {
    String status = COUPON_NOT_APPLICABLE;
    if ((discountVector != null) &&
          (discountVector.size() > 0)) {
      for (int i = 0; i < discountVector.size(); i++) {
        PricingActionRecord record = discountVector.get(i);
        String adjustmentID = null;
        if (record.getIsCoupon()) {
          adjustmentID = record.getCouponID();
        } else {
          adjustmentID = record.getSku();
        }
        if (adjustmentID == null) {
          // A record without an ID is logged and cannot match any coupon.
          log.warn("getCouponApplicationStatus():Output discount vector has adjustmentID=null");
        } else if (adjustmentID.equalsIgnoreCase(couponID)) {
          if (record.getDiscountType() == 2)
            status = COUPON_NOT_APPLICABLE;
          else if ((record.getAbsoluteDiscount() == 0) && (record.getPercentDiscount() == 0))
            status = COUPON_NOT_APPLICABLE;
          else
            status = COUPON_APPLIED;
        }
      }
    }
    return status;
  }

  /**
   * An explicit customer type code is used as the key with no lookup or check. Otherwise the named
   * type, or the configured default when the name is blank, is resolved through getCustomerKey.
   * For example, code 5 with type "X" returns 5 and ignores "X".
   */
  private Long evaluateCustomerTypeCode(String customerType, Long customerTypeCode) throws ICCException {
    Long customerKey = null;
    if (customerTypeCode != null) {
      customerKey = customerTypeCode;
    } else {
      //if customerType field is missing then get it from the default vertical market
      if (isEmptyOrNull(customerType)) {
        customerType = getDefaultCustomerType();
      }
      customerKey = getCustomerKey(customerType);
    }

    return customerKey;
  }

  /**
   * Cache-first lookup of the vertical market key. A blank type throws at once; a failed or null
   * lookup throws INVALID CUSTOMER TYPE with the original cause. The null check throws inside the
   * try, so it too is wrapped in that message.
   */
  private Long getCustomerKey(String customerType) throws ICCException {
    if (isEmptyOrNull(customerType)) {
      throw new ICCException("Customer type is empty or null");
    }

    Long customerKey = null;
    customerKey = mapCustomerType_CustomerKey.get(customerType);

    try {
      if (customerKey == null) {
        customerKey = APIPriceListAttribute.getVerticalMarketKey(customerType);
        mapCustomerType_CustomerKey.put(customerType, customerKey);
      }

      if (customerKey == null) {
        throw new ICCException("Error in evaluating customer key");
      } else {
        return customerKey;
      }
    }
    catch (Exception ex) {
      StringBuffer errorMessage = new StringBuffer("INVALID CUSTOMER TYPE [");
      errorMessage.append(customerType).append("]");
      throw new ICCException(errorMessage.toString(), ex);
    }

  }

  /**
   * Same cache-first pattern for shipping methods. The looked-up code is boxed into a Long, so a
   * failing lookup or conversion is reported as INVALID SHIPPING METHOD.
   */
  private Long getShippingMethodKey(String shippingMethod) throws ICCException {
    if (isEmptyOrNull(shippingMethod)) {
      throw new ICCException("Shipping Method field is missing");
    }

    Long shippingKey = null;
    shippingKey = mapShippingMethod_ShippingMethodKey.get(shippingMethod);

    try {
      if (shippingKey == null) {
        shippingKey = new Long(AppsLookupHelper.getCodeForShippingMethod(shippingMethod));
        mapShippingMethod_ShippingMethodKey.put(shippingMethod, shippingKey);
      }

      if (shippingKey == null) {
        throw new ICCException("Error in evaluating Shipping Method key");
      } else {
        return shippingKey;
      }
    }
    catch (Exception ex) {
      StringBuffer errorMessage = new StringBuffer("INVALID SHIPPING METHOD [");
      errorMessage.append(shippingMethod).append("]");
      throw new ICCException(errorMessage.toString(), ex);
    }

  }

  /**
   * Same cache-first pattern for currencies. Blank input throws "Currency field is missing"; a
   * failed or null lookup throws INVALID CURRENCY with the cause attached.
   */
  private Long getCurrencyKey(String currency) throws ICCException {
    if (isEmptyOrNull(currency)) {
      throw new ICCException("Currency field is missing");
    }

    Long currencyKey = null;
    currencyKey = mapCurrencyID_CurrencyKey.get(currency);

    try {
      if (currencyKey == null) {
        currencyKey = APIPriceListAttribute.getCurrencyKey(currency);
        mapCurrencyID_CurrencyKey.put(currency, currencyKey);
      }

      if (currencyKey == null) {
        throw new ICCException("Error in evaluating currency key");
      } else {
        return currencyKey;
      }
    }
    catch (Exception ex) {
      StringBuffer sb = new StringBuffer("INVALID CURRENCY [");
      sb.append(currency).append("]");
      throw new ICCException(sb.toString(), ex);
    }
  }

  /**
   * Adds the default zone's offset at that instant. In a UTC+2 zone, 10:00 UTC becomes a Timestamp
   * whose wall time reads 12:00; null passes through.
   */
  private Timestamp UTCtoLocal(Timestamp UTCTime) {
    if (UTCTime == null) return null;
    TimeZone localZone = TimeZone.getDefault();
    long offset = localZone.getOffset(UTCTime.getTime());
    return new Timestamp(UTCTime.getTime() + offset);
  }

  /**
   * Inverse of UTCtoLocal. The offset is taken at the estimated UTC instant (local time minus the
   * local offset), so a time near a daylight-saving change uses the offset in force at the UTC
   * time. In a UTC+2 zone, 12:00 yields 10:00.
   */
  private Timestamp LocalToUTC(Timestamp localTime) {
    if (localTime == null) return null;
    TimeZone localZone = TimeZone.getDefault();
    long offset = localZone.getOffset(localTime.getTime() - localZone.getOffset(localTime.getTime()));
    return new Timestamp(localTime.getTime() - offset);
  }

  /**
   * Prices individual catalog lines without cart rules, coupons or shipping. It resolves buyer,
   * currency and customer type and builds one PricingLineItem per request line. It then calls
   * PriceCheckAPI.Check with the pricing date and maps each returned item back to a reply line
   * carrying its reference ID.
   */
  public PricingLineServiceReplyBean getCatalogPrice(PricingLineServiceRequestBean pricingLineServiceRequestBean) throws
                                                                                                                   ICCException {
    long t1 = System.currentTimeMillis();

    if (log.isDebugEnabled()) {
      log.debug("START: getCatalogPrice");
    }

    //output bean
    PricingLineServiceReplyBean respBean = null;

    //input bean
    PricingLineServiceRequestBean reqBean = pricingLineServiceRequestBean;

    //external reference ID list
    List<String> refIDList = new ArrayList<String>();

    if (log.isDebugEnabled()) {
      try {
        DOMSerializer.prettyPrint(reqBean.serializeToXml(), System.out);
      }
      catch (Exception e) {
        e.printStackTrace();
      }
    }

    //get the buyerUser
    String buyerUser = reqBean.getBuyerUser();
    // Passing false means an anonymous buyer's partnerLevel and partnerType are not refreshed from
    // the flow. The engine call below takes only partnerKey, the customer key and the currency key
    // from this context.
    setTargetUser(buyerUser, false);

    //get currency
    String currency = reqBean.getCurrency();
    if (isEmptyOrNull(currency)) {
      throw new ICCException("Missing mandatory field: Currency");
    }
    Long currencyKey = getCurrencyKey(currency);

    //if CustomerTypeCode is specified it overrides customerType
    Long customerKey = null;
    String customerType = reqBean.getCustomerType();
    Long customerTypeCode = reqBean.getCustomerTypeCode();

    customerKey = evaluateCustomerTypeCode(customerType, customerTypeCode);

    //get iterator
    ListIterator itr = reqBean.getPricingLineItemIterator();

    //populate input item vector from the incoming pricingLineServiceRequestBean
    Vector<PricingLineItem> inputLineItemVector = getInputLineItemVector(itr, currency, customerKey, refIDList);

    //populate date
    Timestamp date = reqBean.getDate();

    // Same date handling as getCartPrice: the current time if absent, otherwise UTC shifted into
    // the local zone.
    if (date == null) {
      date = new Timestamp(System.currentTimeMillis());
    } else {
      date = UTCtoLocal(date);
    }

    Vector outputLineItemVector = null;
    long t2 = System.currentTimeMillis();
    if (log.isDebugEnabled()) {
      log.debug("START: Call to PriceCheckAPI");
    }
    outputLineItemVector = PriceCheckAPI.Check(inputLineItemVector, date, partnerKey, customerKey, currencyKey);
    if (log.isDebugEnabled()) {
      log.debug("END: Call to PriceCheckAPI");
    }
    long t3 = System.currentTimeMillis();

    //populate output bean
    respBean = new PricingLineServiceReplyBean();
    respBean.setDate(LocalToUTC(date));
    respBean.setCurrency(currency);
    respBean.setCustomerType(customerType);
    respBean.setCustomerTypeCode(customerTypeCode);
    respBean.setBuyerUser(buyerUser);

    // Index matching with refIDList follows the same order rule as in getCartPrice.
    if (outputLineItemVector != null) {
      int lineItemCount = outputLineItemVector.size();
      for (int i = 0; i < lineItemCount; i++) {
        PricingLineItem lineItem = (PricingLineItem) outputLineItemVector.get(i);
        PricingLineItemBean lineItemBean = getPricingLineItemBean(lineItem);
        lineItemBean.setExternalRefID(refIDList.get(i));
        respBean.addPricingLineItem(lineItemBean);
      }
    }

    if (log.isDebugEnabled()) {
      log.debug("Outgoing reply bean:");
      try {
        DOMSerializer.prettyPrint(respBean.serializeToXml(), System.out);
      }
      catch (Exception e) {
        e.printStackTrace();
      }
    }

    long t4 = System.currentTimeMillis();
    if (log.isDebugEnabled()) {
      log.debug("Total time for this call =" + (t4 - t1) + "ms");
      log.debug("Total time for priceCheck API call =" + (t3 - t2) + "ms");
      log.debug("END: getCatalogPrice");
    }

    return respBean;
  }

  /**
   * Null-tolerant. The precision for extended totals comes from FormattingUtils and may differ
   * from the unit-price precision used below.
   */
  private BigDecimal getRoundedTotalPrice(BigDecimal value) {
    if (value == null) return null;
    int decimalPrecision = FormattingUtils.getExtPriceDecimalPrecision();
    return FormattingUtils.truncate_decimal(value, decimalPrecision);
  }

  private BigDecimal getRoundedUnitPrice(BigDecimal value) {
    if (value == null) return null;
    int decimalPrecision = FormattingUtils.getListPriceDecimalPrecision();
    return FormattingUtils.truncate_decimal(value, decimalPrecision);
  }

  /**
   * Turns a double into a BigDecimal, but zero becomes null, so zero amounts are left out of reply
   * beans instead of shown as 0. Since -1.0 * 0 is -0.0, which also equals 0.0, negated zeros are
   * dropped as well; 2.5 stays 2.5.
   */
  private BigDecimal getRounded(double value) {
    if (value == 0.0) {
      return null;
    }
    BigDecimal bigVal = BigDecimal.valueOf(value);
    return bigVal;

  }

  /**
   * Passes BigDecimal values through unchanged, so nulls and zeros are kept, unlike the double
   * overload.
   */
  private BigDecimal getRounded(BigDecimal value) {
    return value;
  }
  

  /**
   * Converts one header discount record for the reply, or returns null when it is not shown.
   * Discount type 2 records are only logged at debug level. Non-coupon records of discount type 1
   * are dropped unless their rule category is 20. Percent and absolute values are negated, so a
   * discount of 5 appears as -5, and a zero becomes null through getRounded.
   */
  private PricingAdjustmentBean getPricingAdjustmentBean(PricingActionRecord record) throws ICCException {

    //error records are only logged
    if (record.getDiscountType() == 2) {
      if (log.isDebugEnabled()) {
        StringBuffer sb = new StringBuffer("Error element in header discount vector.\n");
        sb.append("Rule = ").append(record.getRuleName()).append("\n");
        sb.append("Rule Description = ").append(record.getRuleDescription()).append("\n");
        sb.append("Error = ").append(record.getErrorString()).append("\n");
        log.debug(sb.toString());
      }
      return null;
    }

    if (!record.getIsCoupon() && (record.getDiscountType() == 1) &&
          (record.getRuleCategory() != 20L)) {
      //non-coupon volume adjustments outside the shipping category are not reported here
      return null;
    }

    PricingAdjustmentBean discountBean = new PricingAdjustmentBean();
    String adjustmentType = ADJUSTMENT_CART_TYPE;
    // Coupon records carry the coupon ID as adjustment ID; other header records keep the CART type
    // and no adjustment ID.
    if (record.getIsCoupon()) {
      discountBean.setAdjustmentID(record.getCouponID());
      adjustmentType = ADJUSTMENT_COUPON_TYPE;
    }
    discountBean.setPercentAdjustment(getRounded(-1.0 * (record.getPercentDiscount())));
    discountBean.setAbsoluteAdjustment(getRounded(-1.0 * (record.getAbsoluteDiscount())));
    discountBean.setDescription(record.getRuleDescription());
    discountBean.setName(record.getRuleName());
    discountBean.setAdjustmentType(adjustmentType);
    // A zero or negative quantity leaves quantityAppliedTo unset in the bean.
    if (record.getQuantityAppliedTo() > 0) {
      discountBean.setQuantityAppliedTo(new Long(record.getQuantityAppliedTo()));
    }

    //fill in adjustment subtype
    if (record.getRuleCategory() == 20L) {
      discountBean.setAdjustmentSubType(ADJUSTMENT_SUBTYPE_SHIPPING);
    } else if (record.getRuleCategory() == 10L) {
      discountBean.setAdjustmentSubType(ADJUSTMENT_SUBTYPE_PRICING);
    }

    //set the target SKU if available
    discountBean.setTargetSKU(record.getSku());

    return discountBean;
  }


  /**
   * Converts an item-level discount. Category 20 returns null, category 10 gets the PRICING
   * subtype, and other categories get no subtype. Unlike header adjustments, the values are not
   * negated, and zero amounts are not set at all.
   */
  private PricingAdjustmentBean getPricingAdjustmentBean(PricingDiscount pricingDiscount) throws ICCException {

    PricingAdjustmentBean discountBean = new PricingAdjustmentBean();

    if (pricingDiscount.getDiscountCategory() == 20) {
      //shipping discounts on the item are skipped
      return null;
    } else if (pricingDiscount.getDiscountCategory() == 10) {
      discountBean.setAdjustmentSubType(ADJUSTMENT_SUBTYPE_PRICING);
    }
    discountBean.setAdjustmentID(pricingDiscount.getSku());

    if (pricingDiscount.getPercentDiscount() != 0.0)
      discountBean.setPercentAdjustment(getRounded(pricingDiscount.getPercentDiscount()));
    if (pricingDiscount.getAbsoluteDiscount() != 0.0)
      discountBean.setAbsoluteAdjustment(getRounded(pricingDiscount.getAbsoluteDiscount()));
    discountBean.setDescription(pricingDiscount.getRuleDescription());
    discountBean.setName((pricingDiscount.getRuleName()));
    if (pricingDiscount.getQuantityAppliedTo() > 0) {
      discountBean.setQuantityAppliedTo(new Long(pricingDiscount.getQuantityAppliedTo()));
    }

    return discountBean;
  }

  /**
   * Multiplies the unit price, already through its precision step, by the quantity; for example
   * 2.50 × 3 = 7.50. A null unit price gives null, which getRoundedTotalPrice then passes through.
   */
  private BigDecimal calculateTotalPrice(BigDecimal unitPrice, long quantity) {
    BigDecimal totalPrice = null;
    if (unitPrice != null) {
      totalPrice = unitPrice.multiply(new BigDecimal(quantity));
      return totalPrice;
    }
    return null;
  }

  /**
   * Builds the cart reply line from a priced item, in this order: prices, item discounts with a
   * non-zero amount, distributed header adjustments, supplier prices, then custom fields. The
   * total is computed from the unit price after its precision step, so it agrees with the reported
   * unit price times quantity before the total's own precision step.
   */
  private PricingCartItemBean getPricingCartItemBean(PricingLineItem lineItem) throws ICCException {
    PricingCartItemBean cartItemBean = new PricingCartItemBean();
    long quantity = lineItem.getQuantity();
    BigDecimal unitPrice = getRoundedUnitPrice(lineItem.getDecimalUnitPrice());
    BigDecimal totalPrice = getRoundedTotalPrice(calculateTotalPrice(unitPrice, quantity));
    cartItemBean.setQuantity(new Long(quantity));
    cartItemBean.setSKU(lineItem.getSKU());
    cartItemBean.setBasePrice(getRounded(lineItem.getDecimalBasePrice()));
    cartItemBean.setFreezeFlag(new Boolean(lineItem.getFreezeFlag()));
    // A supplier key that cannot be resolved yields a null org code instead of an error.
    cartItemBean.setSupplierOrgCode(getSupplierOrgCode(lineItem.getSupplierID()));
    cartItemBean.setTotalPrice(totalPrice);
    cartItemBean.setUnitPrice(unitPrice);
    cartItemBean.setListPrice(getRounded(lineItem.getDecimalListPrice()));
    cartItemBean.setPriceListAbsoluteAdjustment(getRounded(lineItem.getDecimalDifference()));
    cartItemBean.setPriceListPercentAdjustment(getRounded(lineItem.getDecimalDiscount()));
    cartItemBean.setEligibleForShippingDiscounts(lineItem.isEligibleForShipDiscounts());
    cartItemBean.setWillBeShipped(lineItem.isShippable());
    setAuxiliaryPrices(lineItem, cartItemBean);

    //add discounts on the cart item
    Vector discountList = lineItem.getDiscounts();
    if (discountList != null) {
      int discountCount = discountList.size();
      for (int i = 0; i < discountCount; i++) {
        PricingDiscount pricingDiscount = (PricingDiscount) discountList.get(i);
        // Discounts whose amounts are both zero are skipped before conversion; the converter then
        // also drops category 20.
        if ((pricingDiscount.getAbsoluteDiscount() != 0.0) ||
              (pricingDiscount.getPercentDiscount() != 0.0)) {
          PricingAdjustmentBean discountBean = getPricingAdjustmentBean(pricingDiscount);
          if (discountBean != null) {
            cartItemBean.addPricingAdjustment(discountBean);
          }
        }
      }
    }

    //add header adjustments on the cart item
    Vector<PricingActionRecord> headerAdjustments = lineItem.getOLPDiscounts();
    if (headerAdjustments != null) {
      // Each record from getOLPDiscounts becomes one distributed header adjustment on this item.
      for (PricingActionRecord record : headerAdjustments) {
        DistributedHeaderAdjustmentBean headerAdjustmentBean = getDistributedHeaderAdjustmentBean(record);
        if (headerAdjustmentBean != null) {
          cartItemBean.addDistributedHeaderAdjustment(headerAdjustmentBean);
        }
      }
    }

    //add supplier price list
    Iterator supplierIterator = lineItem.getSupplierPrices();
    // getSupplierPrices must return a non-null iterator; each entry becomes one supplier price
    // bean with its own auxiliary prices.
    while (supplierIterator.hasNext()) {
      SupplierPrice supplierPrice = (SupplierPrice) supplierIterator.next();
      PricingSupplierPriceBean supplierPriceBean = new PricingSupplierPriceBean();
      supplierPriceBean.setSupplierOrgCode(getSupplierOrgCode(supplierPrice.getSupplierID()));
      supplierPriceBean.setUnitPrice(getRounded(supplierPrice.getUnitPrice()));
      setAuxiliaryPrices(supplierPrice, supplierPriceBean);

      cartItemBean.addPricingSupplierPrice(supplierPriceBean);
    }

    populateCustomFields(lineItem, cartItemBean);

    return cartItemBean;
  }


  /**
   * Copies each auxiliary price of the item into the bean in list order; a null list adds nothing.
   * Cart item beans also come through here, via getPricingCartItemBean.
   */
  private void setAuxiliaryPrices(PricingLineItem lineItem, PricingLineItemBean lineItemBean) throws
                                                                                               ICCException {
    List auxUnitPrices = lineItem.getAuxDecimalListPrices();
    if (auxUnitPrices == null) {
      return;
    }
    ListIterator iter = auxUnitPrices.listIterator();
    while (iter.hasNext()) {
      IAuxiliaryPrice auxPrice = (IAuxiliaryPrice) iter.next();
      AuxiliaryPriceBean auxPriceBean = getAuxiliaryPriceBean(auxPrice);
      if (auxPriceBean != null) {
        lineItemBean.addAuxiliaryPrice(auxPriceBean);
      }
    }
  }

  /**
   * Same copy for a supplier's auxiliary unit prices, in list order; a null list adds nothing.
   */
  private void setAuxiliaryPrices(SupplierPrice supplierPrice, PricingSupplierPriceBean supplierPriceBean) throws
                                                                                                          ICCException {
    List auxUnitPrices = supplierPrice.getAuxUnitPrices();
    if (auxUnitPrices == null) {
      return;
    }
    ListIterator iter = auxUnitPrices.listIterator();
    while (iter.hasNext()) {
      IAuxiliaryPrice auxPrice = (IAuxiliaryPrice) iter.next();
      AuxiliaryPriceBean auxPriceBean = getAuxiliaryPriceBean(auxPrice);
      if (auxPriceBean != null) {
        supplierPriceBean.addAuxiliaryPrice(auxPriceBean);
      }
    }
  }


  /**
   * Price kind 1 feeds the list price and kind 2 the unit price, alongside the price type name; a
   * null auxiliary price yields no bean.
   */
  private AuxiliaryPriceBean getAuxiliaryPriceBean(IAuxiliaryPrice auxPrice) throws
                                                                             ICCException {
    if (auxPrice == null) {
      return null;
    }

    AuxiliaryPriceBean auxPriceBean = new AuxiliaryPriceBean();
    auxPriceBean.setListPrice(getRounded(auxPrice.getPriceByKind(1)));
    auxPriceBean.setPriceListAbsoluteAdjustment(getRounded(auxPrice.getDifference()));
    auxPriceBean.setPriceListPercentAdjustment(getRounded(auxPrice.getDiscount()));
    auxPriceBean.setUnitPrice(getRounded(auxPrice.getPriceByKind(2)));
    auxPriceBean.setPricingType(auxPrice.getPriceTypeName());
    return auxPriceBean;
  }


  /**
   * Builds a bean for every record. The type is COUPON with the coupon ID for coupon records, SKU
   * with the record's SKU for discount type 1, and otherwise CART with no adjustment ID. The
   * amount is the record's distributed discount as returned, without negation.
   */
  private DistributedHeaderAdjustmentBean getDistributedHeaderAdjustmentBean(PricingActionRecord record) throws
                                                                                                          ICCException {
    DistributedHeaderAdjustmentBean bean = null;

    bean = new DistributedHeaderAdjustmentBean();
    bean.setAbsoluteAdjustment(record.getDistributedDiscount());

    String adjID = null;
    String adjustmentType = ADJUSTMENT_CART_TYPE;
    if (record.getIsCoupon()) {
      adjID = record.getCouponID();
      adjustmentType = ADJUSTMENT_COUPON_TYPE;
    } else if (record.getDiscountType() == 1) {
      adjID = record.getSku();
      adjustmentType = ADJUSTMENT_LINEITEM_TYPE;
    }
    bean.setAdjustmentID(adjID);
    bean.setAdjustmentType(adjustmentType);
    bean.setName(record.getRuleName());
    bean.setDescription(record.getRuleDescription());

    return bean;

  }

  /**
   * Assigns the whole external charge to the current storefront, keyed by the storefront key as a
   * String. The cart is changed in place and also returned.
   */
  private PricingCart fillShippingChargeInfo(PricingCart cart, Double shippingCharge) {

    //the external charge is assigned to the storefront as supplier
    Map supplierXShipCharges = new HashMap();
    Long supplierID = DomainPartnerHelper.getDomainPartnerManager().getCurrentPartner().getStorefrontKey();
    supplierXShipCharges.put(supplierID.toString(), shippingCharge);
    cart.setSupplierXshippingCharge(supplierXShipCharges);

    return cart;
  }

  /**
   * Builds shipping info for the storefront only, keyed by the Long storefront key. A null method
   * key or blank status leaves that field unset, and a status other than Y or N is logged and
   * dropped instead of thrown. getCartPrice calls this for every cart, so a cart without shipping
   * input still gets an empty storefront entry.
   */
  private PricingCart fillPricingCartWithAddress(PricingCart cart, Long shippingMethodKey,
                                                 String shipCompleteCheck) {

    //shipping info is set for the storefront as supplier
    Map<Long, SupplierShippingInfoBean> supplierXAddress = new HashMap<Long, SupplierShippingInfoBean>();
    Long supplierID = DomainPartnerHelper.getDomainPartnerManager().getCurrentPartner().getStorefrontKey();

    SupplierShippingInfoBean supplierShippingInfoBean = new SupplierShippingInfoBean();
    if (shippingMethodKey != null) {
      supplierShippingInfoBean.setShippingMethod(shippingMethodKey);
    }
    if (!isEmptyOrNull(shipCompleteCheck)) {
      if (shipCompleteCheck.equalsIgnoreCase("Y") || shipCompleteCheck.equalsIgnoreCase("N")) {
        supplierShippingInfoBean.setShipComplete(shipCompleteCheck);
      } else {
        log.error("fillPricingCartWithAddress():INVALID SHIP COMPLETE STATUS [" + shipCompleteCheck + "]");
      }
    }

    supplierXAddress.put(supplierID, supplierShippingInfoBean);

    cart.setSupplierXAddress(supplierXAddress);

    return cart;
  }


  /**
   * Catalog counterpart of getPricingCartItemBean, with the same price and supplier handling. It
   * adds no discounts, header adjustments, base price or shipping flags, and the list price comes
   * from getListPrice rather than the decimal variant.
   */
  private PricingLineItemBean getPricingLineItemBean(PricingLineItem lineItem) throws ICCException {
    PricingLineItemBean lineItemBean = new PricingLineItemBean();
    long quantity = lineItem.getQuantity();
    BigDecimal unitPrice = getRoundedUnitPrice(lineItem.getDecimalUnitPrice());
    BigDecimal totalPrice = getRoundedTotalPrice(calculateTotalPrice(unitPrice, quantity));
    lineItemBean.setQuantity(new Long(quantity));
    lineItemBean.setSKU(lineItem.getSKU());
    lineItemBean.setListPrice(getRounded(lineItem.getListPrice()));
    lineItemBean.setPriceListAbsoluteAdjustment(getRounded(lineItem.getDecimalDifference()));
    lineItemBean.setPriceListPercentAdjustment(getRounded(lineItem.getDecimalDiscount()));
    lineItemBean.setSupplierOrgCode(getSupplierOrgCode(lineItem.getSupplierID()));
    lineItemBean.setTotalPrice(totalPrice);
    lineItemBean.setUnitPrice(unitPrice);
    setAuxiliaryPrices(lineItem, lineItemBean);
    //add supplier price list
    Iterator supplierIterator = lineItem.getSupplierPrices();
    while (supplierIterator.hasNext()) {
      SupplierPrice supplierPrice = (SupplierPrice) supplierIterator.next();
      PricingSupplierPriceBean supplierPriceBean = new PricingSupplierPriceBean();
      supplierPriceBean.setSupplierOrgCode(getSupplierOrgCode(supplierPrice.getSupplierID()));
      supplierPriceBean.setUnitPrice(getRounded(supplierPrice.getUnitPrice()));
      setAuxiliaryPrices(supplierPrice, supplierPriceBean);
      lineItemBean.addPricingSupplierPrice(supplierPriceBean);
    }

    populateCustomFields(lineItem, lineItemBean);

    return lineItemBean;
  }

  /**
   * Looks up the flow manager on every call; setTargetUser uses the returned context to set the
   * effective user.
   */
  private IFlowContext getCurrentFlow() throws ICCException {
    IFlowManager flowMgr = (IFlowManager) OMWrapper.getObject(IFlowManager.class);
    IFlowContext currentFlow = flowMgr.getCurrentFlow();
    return currentFlow;
  }

  /**
   * Resolves a supplier org code to its partner key. Lookup failures are logged and rethrown as
   * INVALID SUPPLIER ORG CODE, so one bad code fails the whole request.
   */
  private Long getSupplierKey(String supplierOrgCode) throws ICCException {

    try {
      IPartnerMgrAPI prtnrMgr = (IPartnerMgrAPI) OMWrapper.getObject(IPartnerMgrAPI.class);
      Long partnerKey = prtnrMgr.getPartnerKeyForPartnerID(supplierOrgCode);
      return partnerKey;
    }
    catch (ProfileMgrException e) {
      log.error("Exception getting Partner Key for ID " + supplierOrgCode, e);
      throw new ICCException("INVALID SUPPLIER ORG CODE [" + supplierOrgCode + "]", e);
    }
    catch (ObjMgrException e) {
      log.error("Exception getting Partner Key for ID " + supplierOrgCode, e);
      throw new ICCException("INVALID SUPPLIER ORG CODE [" + supplierOrgCode + "]", e);
    }
  }

  /**
   * Reverse lookup used when writing replies. Failures are logged and return null through
   * UNKNOWN_SUPPLIER_ORG_CODE, so a reply is still produced.
   */
  private String getSupplierOrgCode(Long supplierKey) {

    try {
      IPartnerMgrAPI prtnrMgr = (IPartnerMgrAPI) OMWrapper.getObject(IPartnerMgrAPI.class);
      String partnerID = prtnrMgr.getPartnerIDForPartnerKey(supplierKey);
      return partnerID;
    }
    catch (ProfileMgrException e) {
      log.error("Exception getting Partner ID for key " + supplierKey, e);
      return UNKNOWN_SUPPLIER_ORG_CODE;
    }
    catch (ObjMgrException e) {
      log.error("Exception getting Partner ID for key " + supplierKey, e);
      return UNKNOWN_SUPPLIER_ORG_CODE;
    }

  }


}
