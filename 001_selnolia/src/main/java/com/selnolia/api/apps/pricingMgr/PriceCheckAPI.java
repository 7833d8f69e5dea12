package com.selnolia.api.apps.pricingMgr;

import com.selnolia.api.apps.appUtils.FormattingUtils;
import com.selnolia.api.apps.appUtils.flowContext.IFlowContext;
import com.selnolia.api.apps.appUtils.flowContext.IFlowManager;
import com.selnolia.api.apps.pricingMgr.cartpricer.ICartPricer;
import com.selnolia.api.appservices.productService.entitlement.IProductEntitlementContext;
import com.selnolia.api.appservices.productService.entitlement.ProductEntitlement;
import com.selnolia.api.appservices.productService.helper.ProductEntitlementHelper;
import com.selnolia.api.exception.SelnoliaException;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.i18nbase.SelnoliaI18N;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.api.preferences.LegacyPreferences;
import com.selnolia.bean.simple.PriceListOnlyBean;
import com.selnolia.bean.simple.PriceListOnlyListBean;
import com.selnolia.dcm.hosting.StorefrontContext;
import com.selnolia.reference.apps.pricingMgr.pricingEngine.PriceListContext;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/** This is a wrapper class for checking a price by various PricingSources.
 */
public class PriceCheckAPI {

  /**
   * sessionLog and debugLog are the same logger instance, so both follow this logger's configured
   * level.
   */
  private static final Logger log = LogManager.getLogger(PriceCheckAPI.class);
  private static final ResourceBundle rb = SelnoliaI18N.getBundle("com.selnolia.reference.apps.pricingMgr.PricingMgrResourceBundle");

  /** Accept a set of line items and modify them with the item's current unit price, discount, commissionable amount, and commission amount.
   *  Entitlements are checked.
   *  @param lineItems a Vector of PricingLineItems to be priced.
   *  @param partnerKey The partner for whom the pricing will be done.
   *  @return the modified PricingLineItems in a Vector.
   */
  public static Vector Check(Vector lineItems, Long partnerKey) throws PricingEngineException {
    // Entitlement checking is on for this overload.
    return Check(lineItems, partnerKey, true);
  }

  /** Accept a set of line items and modify them with the item's current unit price, discount, commissionable amount, and commission amount.
   *  The current session's customer type and currency are used.
   *  @param lineItems a Vector of PricingLineItems to be priced.
   *  @param partnerKey The partner for whom the pricing will be done.
   *  @param checkEntitlement A flag indicating the operation needs to check the entitlement or not.
   *  @return the modified PricingLineItems in a Vector.
   */
  public static Vector Check(Vector lineItems, Long partnerKey, boolean checkEntitlement) throws PricingEngineException {
    Long verticalKey = APIPriceListAttribute.getCurrentCustomerType();
    Long currencyKey = APIPriceListAttribute.getCurrentCurrencyCode();
    // Passing ALL_SUPPLIERS as the storefront keeps the session storefront from being filled in.
    // The null date becomes the current time further down.
    return Check(lineItems, null, partnerKey, PricingEngineConstants.ALL_SUPPLIERS, verticalKey, currencyKey, checkEntitlement);    
  }

  /** Accept a set of line items and modify them with the item's current unit price, discount, commissionable amount, and commission amount.
   *  @param lineItems a Vector of PricingLineItems to be priced.
   *  @param date the effective date for retrieving the prices.
   *  @param partnerKey The partner for whom the pricing will be done.
   *  @return the modified PricingLineItems in a Vector.
   */
  public static Vector Check(Vector lineItems, Timestamp date, Long partnerKey) throws PricingEngineException {
    Long verticalKey = APIPriceListAttribute.getCurrentCustomerType();
    Long currencyKey = APIPriceListAttribute.getCurrentCurrencyCode();
    return Check(lineItems, date, partnerKey, PricingEngineConstants.ALL_SUPPLIERS, verticalKey, currencyKey);    
  }

  /** Accept a set of line items and modify them with the item's current unit price, discount, commissionable amount, and commission amount.
   *  @param lineItems a Vector of PricingLineItems to be priced.
   *  @param date the effective date for retrieving the prices.
   *  @param partnerKey The partner for whom the pricing will be done.
   *  @param verticalKey The verticalKey to be used for the pricing calculation, if PriceNet mode is enabled.
   *  @param currencyKey The currency Key to be used for the pricing calculation, if PriceNet mode is enabled.
   *  @return the modified PricingLineItems in a Vector.
   */
  public static Vector Check(Vector lineItems, Timestamp date, Long partnerKey,
			     Long verticalKey, Long currencyKey) throws PricingEngineException {
    // The storefront is fixed to ALL_SUPPLIERS and entitlement checking is on, through the chained
    // overloads.
    return Check(lineItems, date, partnerKey, PricingEngineConstants.ALL_SUPPLIERS, verticalKey, currencyKey);    
  }


  /** Accept a set of line items and modify them with the item's current unit price, discount, commissionable amount, and commission amount.
   *  @param lineItems a Vector of PricingLineItems to be priced.
   *  @param date the effective date for retrieving the prices.
   *  @param partnerKey The partner for whom the pricing will be done.
   *  @param storeFront the partner who owns the storefront where the pricing will be done.
   *  @return the modified PricingLineItems in a Vector.
   */
  public static Vector Check(Vector lineItems, Timestamp date, Long partnerKey, 
			     Long storeFront, Long verticalKey, Long currencyKey)
    throws PricingEngineException {
    return Check(lineItems, date, partnerKey, storeFront, verticalKey, currencyKey, true);
  }

  /** Accept a set of line items and modify them with the item's current unit price, discount, commissionable amount, and commission amount.
   *  @param lineItems a Vector of PricingLineItems to be priced.
   *  @param date the effective date for retrieving the prices.
   *  @param partnerKey The partner for whom the pricing will be done.
   *  @param storeFront the partner who owns the storefront where the pricing will be done.
   *  @param verticalKey The verticalKey to be used for the pricing calculation, if PriceNet mode is enabled.
   *  @param currencyKey The currency Key to be used for the pricing calculation, if PriceNet mode is enabled.
   *  @param checkEntitlement A flag indicating the operation needs to check the entitlement or not.
   *  @return the modified PricingLineItems in a Vector.
   */
  public static Vector Check(Vector lineItems, Timestamp date, Long partnerKey, 
			     Long storeFront, Long verticalKey, Long currencyKey, boolean checkEntitlement)
    throws PricingEngineException {
  	return Check(lineItems, date, partnerKey, storeFront, verticalKey, currencyKey, checkEntitlement, null);
  }
  
  /** Accept a set of line items and modify them with the item's current unit price, discount, commissionable amount, and commission amount.
   *  @param lineItems a Vector of PricingLineItems to be priced.
   *  @param date the effective date for retrieving the prices.
   *  @param partnerKey The partner for whom the pricing will be done.
   *  @param storeFront the partner who owns the storefront where the pricing will be done.
   *  @param verticalKey The verticalKey to be used for the pricing calculation, if PriceNet mode is enabled.
   *  @param currencyKey The currency Key to be used for the pricing calculation, if PriceNet mode is enabled.
   *  @param checkEntitlement A flag indicating the operation needs to check the entitlement or not.
   *  @param assignmentAttributes Attributes that are passed to the pricing source for the order.
   *  @return the modified PricingLineItems in a Vector.
   */  
  public static Vector Check(Vector lineItems, Timestamp date, Long partnerKey, 
			     Long storeFront, Long verticalKey, Long currencyKey, boolean checkEntitlement, ArrayList assignmentAttributes)
     throws PricingEngineException {

    // With no explicit partner and none in the current flow, the vector is returned as passed,
    // unpriced and without entitlement flags.
    if (null == partnerKey) {
      partnerKey = PriceCheckAPI.getCurrentPartnerKey();
      if (null == partnerKey) {
        return lineItems;
      }
    }

    if (null == storeFront) {
	    storeFront = PriceCheckAPI.getStoreFrontPartnerKey();
    }
    // A null date is replaced once here, so the entitlement check and the pricing source see the
    // same instant.
    if (date == null) {
    	date = new Timestamp(System.currentTimeMillis());
    }
    if (lineItems == null) {
      return lineItems;
    }

/*
 * The following code obtains the pricingEngineMode preference which is used to
 * decide which pricing engine is used to price the items:
 * 
 * not set or 1: OLP
 * 2: PriceNet (rules engine)
 * any other value: items are not priced
 */
    // populate the list of LineItems with entitlement status
    // must occur before the pricing operation
    String value = LegacyPreferences.getString("BusinessRule.C3_Pricing.pricingEngineMode");
    // The pricingEngineMode preference picks the engine. A missing value or "1" (case-insensitive)
    // uses the OLP source (factory id 1) and "2" uses the rules source (factory id 3). Any other
    // value falls through and returns the items unpriced, with no entitlement flags set.
    if (value == null || value.compareToIgnoreCase("1") == 0) {
    	/*
    	 * default is to use OLP
    	 */
      try {
          if (log.isDebugEnabled()) log.debug("Calling checkProductEntitlement with date = " + FormattingUtils.formatDate(date));          
          // The flag is inverted into the bypass argument. With checkEntitlement false every item
          // is still visited and marked entitled, so the entitlement step runs before pricing in
          // every mode that prices.
          checkProductEntitlement(lineItems, date, partnerKey, storeFront, !checkEntitlement);
      } catch (SelnoliaException e) {
		        // Entitlement failures in either mode surface as a PricingEngineException carrying
		        // the localized message.
		        throw new PricingEngineException(rb.getString("PRODUCT_ENTITLEMENT_EVAL_ERROR"));
      }

      // now check the price
      PricingSource ps = null;
      ps = PricingSourceFactory.getInstance(1);
      return ps.checkPrice(lineItems, date, partnerKey, storeFront, verticalKey, currencyKey, assignmentAttributes);
    } else if (value.compareToIgnoreCase("2") == 0) {
    	/*
    	 * PriceNet - call the rules engine
    	 */
	  try {
		checkProductEntitlement(lineItems, date, partnerKey, storeFront, !checkEntitlement);
      } catch (SelnoliaException e1) {
		throw new PricingEngineException(rb.getString("PRODUCT_ENTITLEMENT_EVAL_ERROR"));
      }
         PricingSource ps = null;
         ps = PricingSourceFactory.getInstance(3);    
	     return ps.checkPrice(lineItems, date, partnerKey, storeFront, verticalKey, currencyKey, assignmentAttributes);
    	}
    return lineItems;
  }
  
  /** This is a convenience method that gets the primary prices for all the lineItems from the OLP pricing source.
   *  Missing partner, storefront, vertical and currency keys are taken from the current session.
   *  @param lineItems a Vector of PricingLineItems to be priced.
   *  @param date the effective date for retrieving the prices.
   *  @param partnerKey The partner for whom the pricing will be done.
   *  @param storeFront the partner who owns the storefront where the pricing will be done.
   *  @param verticalKey The verticalKey to be used for the pricing calculation.
   *  @param currencyKey The currency Key to be used for the pricing calculation.
   *  @return the modified PricingLineItems in a Vector.
   */
  public static Vector CheckPrimaryPrices(Vector lineItems, Timestamp date, Long partnerKey, Long storeFront, Long verticalKey, Long currencyKey) throws PricingEngineException {
    if (null == partnerKey) {
      partnerKey = PriceCheckAPI.getCurrentPartnerKey();
      if (null == partnerKey) {
        return lineItems;
      }
    }

    if (null == storeFront) {
	    storeFront = PriceCheckAPI.getStoreFrontPartnerKey();
    }
    if (null == verticalKey) {
      verticalKey = APIPriceListAttribute.getCurrentCustomerType();
    }
    if (null == currencyKey) {
      currencyKey = APIPriceListAttribute.getCurrentCurrencyCode();
    }

    // call CheckPrimaryPrice()
    PricingSource ps = null;
    // This always uses the OLP source, whatever the pricingEngineMode preference says. It runs no
    // entitlement check, and the date is passed through as given, including null.
    ps = PricingSourceFactory.getInstance(1);
    return ps.checkPrimaryPrice(lineItems, date, partnerKey, storeFront, verticalKey, currencyKey);
  }


  /** Getting the alternate prices for the lineItems is not supported.
   *  @param lineItems a Vector of PricingLineItems to be priced.
   *  @param date the effective date for retrieving the prices.
   *  @param partnerKey The partner for whom the pricing will be done.
   *  @param storeFront the partner who owns the storefront where the pricing will be done.
   *  @param verticalKey The verticalKey to be used for the pricing calculation, if PriceNet mode is enabled.
   *  @param currencyKey The currency Key to be used for the pricing calculation, if PriceNet mode is enabled.
   *  @throws PricingEngineUnsupportedMethodException always.
   */
  public static Vector CheckAlternativePrices(Vector lineItems, Timestamp date, Long partnerKey, Long storeFront, Long verticalKey, Long currencyKey) throws PricingEngineException {
    // Every call throws, regardless of its arguments.
    throw new PricingEngineUnsupportedMethodException("CheckAlternativePrices");

  }

  /** Returns a List of Longs indicating the PriceListKeys of PriceLists that applied to the partner with whom the 
   *  query session is running, as of the time the query session is executed.
   *  @return List of longs 
   */
  
  public List getAssignedPriceListKeys() throws PricingEngineException {
    return getAssignedPriceListKeys(null, null, null);
  }

  /**
   * Returns a List of Longs indicating the PriceListKeys of PriceLists that
   * applied to the partner with whom the query session is running and the
   * specified storefront as of the specified date.
   * 
   * @param partnerKey
   *            partnerKey for which price list keys are needed. Current user is
   *            considered in null
   * @param storeFront
   *            storefrontKey
   * @param date
   *            Timestamp. null implies current date
   * @return List of longs
   */
  public List getAssignedPriceListKeys(Long partnerKey, Long storeFront, Timestamp date) throws PricingEngineException {

    if (null == partnerKey) {
      partnerKey = getCurrentPartnerKey();
      if (null == partnerKey) {
        // A missing partner key yields null, while a partner with no assigned price lists yields
        // an empty list.
        return null;
      }
    }

    if (null == storeFront) {
    	storeFront = getStoreFrontPartnerKey();
    }

    if (null == date) {
      date = new Timestamp(System.currentTimeMillis());
    }

    IPriceListSearch plSearch = null;
    try {
      plSearch = (IPriceListSearch) OMWrapper.getObject(IPriceListSearch.class);
    } catch (ICCException e) {
      throw new PricingEngineException(e);
    }
    
    PriceListOnlyListBean priceListList = plSearch.selectPriceLists(partnerKey, storeFront, date);
    ArrayList keyList = new ArrayList();
    for (ListIterator iterator = priceListList.getIterator(); iterator.hasNext();) {
      PriceListOnlyBean priceList = (PriceListOnlyBean)iterator.next();
      // The keys keep the order in which the search returned the price lists.
      keyList.add(priceList.getPriceListKey());
    }
    
    return keyList;

  }
  
  /** Returns a List of Longs indicating the PriceListKeys of PriceLists that applied to the priceProvider and partner with whom the 
   *  query session is running as of the time the query session is executed.
   
   *  @return List of longs 
   */
    
  public List getInContextPriceListKeys() throws PricingEngineException {
    return getInContextPriceListKeys(null, PricingEngineConstants.ALL_SUPPLIERS, null, null, null);
  }

  /**
   * Returns a List of Longs indicating the PriceListKeys of PriceLists that
   * applied to the partner with whom the query session is running and the
   * specified storefront as of the specified date.
   * 
   * @param partnerKey
   *            partnerKey for which price list keys are needed. Current user is
   *            considered in null
   * @param storeFront
   *            partnerKey of the store associated with the price
   *            list.
   * @param date
   *            Timestamp. null implies current date
   * @return List of longs
   */
  public List getInContextPriceListKeys(Long partnerKey, Long storeFront, Timestamp date, Long verticalKey, Long currencyKey) throws PricingEngineException {
    return getInContextPriceListKeys(partnerKey, storeFront, date, verticalKey, currencyKey, null);
  }

  /**
   * Returns a List of Longs indicating the PriceListKeys of PriceLists that
   * applied to the partner with whom the query session is running and the
   * specified storefront as of the specified date.
   * 
   * @param partnerKey
   *            partnerKey for which price list keys are needed. Current user is
   *            considered in null
   * @param storeFront
   *            partnerKey of the store associated with the price
   *            list.
   * @param date
   *            Timestamp. null implies current date
   * @param verticalKey
   *            Long for which price list keys are needed.
   * @param currencyKey
   *            Long for which price list keys are needed.
   * @param assignmentAttributes
   *            list of attributes that are not stored in the user profile that are passed in to
   *            the price list search.
   * @return List of longs
   */
  public List getInContextPriceListKeys(Long partnerKey, Long storeFront, Timestamp date, Long verticalKey, Long currencyKey, ArrayList assignmentAttributes) throws PricingEngineException {
    if (null == partnerKey) {
      partnerKey = getCurrentPartnerKey();
      if (null == partnerKey) {
        return null;
      }
    }
    
    if (null == storeFront) {
		  storeFront = getStoreFrontPartnerKey();
    }

    if (null == date) {
      date = new Timestamp(System.currentTimeMillis());
      log.debug("got current date: " + date);
    }
    if (null == verticalKey) {
      verticalKey = APIPriceListAttribute.getCurrentCustomerType();
      log.debug("got vertical key for current session: " + verticalKey);
    }
    if (null == currencyKey) {
      // getCurrency is called only for the debug message, but it sits inside this try, so an
      // ICCException from it fails the whole lookup.
      try {
        currencyKey = APIPriceListAttribute.getCurrentCurrencyCode();
        log.debug("got currency code for current session: " + APIPriceListAttribute.getCurrency(currencyKey));
      } catch (ICCException e) {
      	throw new PricingEngineException(e);
      }
    }

    IPriceListSearch plSearch = null;
    try {
      plSearch = (IPriceListSearch) OMWrapper.getObject(IPriceListSearch.class);
    } catch (ICCException e) {
      throw new PricingEngineException(e);
    }
    
    PriceListContext ctx = plSearch.getPriceListContext(partnerKey, storeFront, verticalKey, currencyKey, assignmentAttributes);
    // A missing price list context yields null rather than an empty list, the same as a missing
    // partner key.
    if (ctx != null) 
      return ctx.getEffectivePriceListKeys(date);
    return null;
  }


  /** Register a listener to get information about pricing - for example the currency for pricing.
   * @param listener the listener.
   * @return true on success
   */
  public static boolean registerListener(PricingListener listener) {
    // There is one static listener, so registering replaces any earlier one. The method never
    // reports failure.
    pricingListener = listener;
    return true;
  }

  /** Prices the PricingCart for the partner of the current user, including shipping.
   *
   *  @param c the cart to be priced.
   *  @return the modified PricingCart
   */
  public static PricingCart check(PricingCart c)
    throws PricingEngineException, ICCException {
    // If the current flow yields no partner key, null is passed on. Check then returns the items
    // unpriced, while the cart pricer still runs.
    return check(c, PriceCheckAPI.getCurrentPartnerKey());
  }

  /** Prices the PricingCart for the given partner, including shipping.
   *  Discounts are not distributed among the cart items.
   *
   * @param partnerKey The partner for whom the pricing will be done.
   *
   *  @param c the cart to be priced.
   *  @return the modified PricingCart
   */
  public static PricingCart check(PricingCart c, Long partnerKey)
    throws PricingEngineException, ICCException {

    // Shipping is checked, and discounts stay as one discount item.
    PricingCart cart = checkPriceAndShipping(c, partnerKey, true, false, null);
    return cart;
  }

  /**
   * Prices the PricingCart for the given partner, optionally checking shipping and distributing discounts.
   * 
   * 
   * @param c
   *            PricingCart the cart to be priced.
   * @param partnerKey
   *            The partner for whom the pricing will be done.
   * @param checkShipping
   *            true: do shipping check. false: no shipping check.
   * @param distributeDiscounts
   *            true: distribute discount among cart items. false: keep discount as one discount item.
   * @return the modified PricingCart
   */

  public static PricingCart checkPriceAndShipping(PricingCart c, Long partnerKey, boolean checkShipping, boolean distributeDiscounts) throws PricingEngineException, ICCException {
    return checkPriceAndShipping(c, partnerKey, checkShipping, distributeDiscounts, null);
  }

  /**
   * Prices the PricingCart for the given partner, optionally checking shipping and distributing discounts.
   * 
   * 
   * @param c
   *            PricingCart the cart to be priced.
   * @param partnerKey
   *            The partner for whom the pricing will be done.
   * @param checkShipping
   *            true: do shipping check. false: no shipping check.
   * @param distributeDiscounts
   *            true: distribute discount among cart items. false: keep discount as one discount item.
   * @param assignmentAttributes
   *            - any additional parameters which are passed to the pricing of the line items.
   * @return the modified PricingCart
   * @throws PricingEngineException if the cart has line items but no supplier addresses.
   */
  public static PricingCart checkPriceAndShipping(PricingCart c, Long partnerKey, boolean checkShipping, 
  		boolean distributeDiscounts, ArrayList assignmentAttributes) throws PricingEngineException, ICCException {
    Map suppMap = c.getSupplierXAddress();
    Vector lineItems = c.getLineItems();
    // This throws only when the cart has at least one line item and the supplier address map is
    // null or empty. A null or empty item list passes even without addresses.
    if (!((lineItems == null || lineItems.size() <= 0) ||
        (suppMap != null && !suppMap.isEmpty()))) {
      throw new PricingEngineException(rb.getString("SUPPLIER_ADDRESSES_MISSING"));
    }

    // The default date is written onto the caller's cart before either path, so every later step
    // reads one shared date.
    if (c.getEffectivePricingDate() == null) {
    	c.setEffectivePricingDate(new Timestamp(System.currentTimeMillis()));
    }

    if (log.isDebugEnabled()) {
      String effDateStr = FormattingUtils.formatDate(c.getEffectivePricingDate());
      log.debug("Running checkPriceAndShipping with effective date of " + effDateStr);
    }

    boolean checkEntitlement = true;
    
    // Without rules, the caller's own line items are priced in place and the cart pricer's result
    // is returned directly. This path never distributes discounts and uses ALL_SUPPLIERS rather
    // than the cart's supplier ID as the storefront.
    if(!c.isRunRules()){
      Vector priceLinesItems = c.getLineItems();
      priceLinesItems = Check(priceLinesItems,c.getEffectivePricingDate(), partnerKey,PricingEngineConstants.ALL_SUPPLIERS,c.getVerticalMarket(), c.getCurrency(),  checkEntitlement, assignmentAttributes);
      c.setLineItems(priceLinesItems);
      return fillCart(c,partnerKey, checkShipping);
    }
   
    // price a compressed copy rather than changing the passed-in cart
    PricingCart cart = c.compress();
    PricingCart ret = c;

    Vector priceLines = cart.getLineItems();
    // The date comes from the original cart, which already has a default set above. The storefront
    // is the compressed cart's supplier ID, so a null supplier ID becomes the session storefront
    // inside Check.
    priceLines = Check(priceLines,c.getEffectivePricingDate(), partnerKey,cart.getSupplierID(),cart.getVerticalMarket(), cart.getCurrency(), checkEntitlement, assignmentAttributes);
    cart.setLineItems(priceLines);

    PricingCart pricedCart = null;
    pricedCart = fillCart(cart,partnerKey, checkShipping);
  
    // the cart pricer may return null; in that case the original
    // cart is filled from the compressed copy instead
    if (pricedCart != null) {
      // fill the original cart with the new values
        ret = c.fill(pricedCart);
    }
    else {
      ret = c.fill(cart);
    }
  
    // Discounts are distributed on the returned cart only after it has been filled, so the
    // distribution sees the final priced values.
    if (distributeDiscounts) {
      // distribute discounts as specified
      ret.distributeDiscounts();
    }

    return ret;
  }


  private static PricingCart fillCart(PricingCart cart, Long partnerKey, boolean checkShipping) throws PricingEngineException {

    if (log.isDebugEnabled()) {
      String effDateStr = FormattingUtils.formatDate(cart.getEffectivePricingDate());
      log.debug("Running OLP (fillCart) with an effective date of " + effDateStr);
    }

    ICartPricer cartPricer = null;
    PricingCart pricedCart = null;
    try {
      cartPricer = (ICartPricer) OMWrapper.getObject(ICartPricer.class);
    } catch (ICCException icce) {
      throw new PricingEngineException(icce);
    }
    // The partner key is written onto the cart before pricing. On the non-rules path, that is the
    // caller's cart.
    cart.setPartnerKey(partnerKey) ;
    try {
      pricedCart = cartPricer.priceCart(cart, checkShipping);
    } catch (Exception e) {
      throw new PricingEngineException(e);
    }

    return pricedCart;
  }


  /**
   * Returns the partner key of the effective user of the current flow.
   *
   * @return the partner key, or null if the current flow could not be obtained.
   **/
  public static Long getCurrentPartnerKey() {
    Long partnerKey = null;
    try {
      IFlowManager flowMgr = (IFlowManager) OMWrapper.getObject(IFlowManager.class);
      IFlowContext currentFlow = flowMgr.getCurrentFlow();
      partnerKey = currentFlow.getEffectiveUser().getPartnerKey();
    } catch (ICCException e) {
      // Only an ICCException from the flow lookup is turned into null.
      return null;
    }
    log.debug("got partner key from listener: " + partnerKey);
    return partnerKey;
  }
  
  public static Long getStoreFrontPartnerKey() throws PricingEngineException{
    return StorefrontContext.getStorefrontContext().getCurrentStorefrontKey();
  }
  
  private static void checkProductEntitlement(List lineItems, Timestamp date, Long partnerKey, Long storeFront, boolean bypass) throws SelnoliaException {
    
    List itemList = null;
    List entitledList = null;
    
    if (!bypass) { 
      // ALL_SUPPLIERS is passed to the entitlement context as null instead of as a storefront key.
      if (storeFront != null && storeFront.equals(PricingEngineConstants.ALL_SUPPLIERS)) {
        storeFront = null;
      }
      IProductEntitlementContext context = ProductEntitlementHelper.getProductEntitlementContext(partnerKey, storeFront, date);

      itemList = new ArrayList();
      for (int i=0; i < lineItems.size(); i++) {
        PricingLineItem item = (PricingLineItem) lineItems.get(i);
        itemList.add(item.getSKU());
      }
      
      if (log.isDebugEnabled()) {
        Timestamp checkDate = context.getCheckDate();
        if (checkDate != null) {
          String checkDateStr = FormattingUtils.formatDate(checkDate);
          log.debug("Calling entitleProductIDs for date = " + checkDateStr);
        } else {
          log.debug("Calling entitleProductIDs with null date.");
        }
      }
  
      // Only SKUs are sent for entitlement. The result list is read only when bypass is false,
      // because it stays null otherwise.
      entitledList = ProductEntitlement.entitleProductIDs(itemList, context);      
    }
    
    // now apply results
    ResourceBundle rb = SelnoliaI18N.getBundle("com.selnolia.reference.apps.pricingMgr.PricingMgrResourceBundle");
    
    // This loop also runs on bypass, so every item leaves with an explicit entitled flag. Items
    // are matched to the entitled list by SKU equality, so duplicate SKUs share one result.
    for (int i=0; i < lineItems.size(); i++) {
      PricingLineItem item = (PricingLineItem) lineItems.get(i);
      if (bypass) {
        item.setEntitled(true);
      } else if (entitledList.contains(item.getSKU())) {
        item.setEntitled(true);
      } else {
        item.setEntitled(false);
        // A non-entitled item is only flagged and given a message here. It is not removed from the
        // list handed to the pricing source.
        item.setPricingMessage(rb.getString("Product_is_not_entitled"));
      }
    }
  }
 private static PricingListener pricingListener = null;
}
