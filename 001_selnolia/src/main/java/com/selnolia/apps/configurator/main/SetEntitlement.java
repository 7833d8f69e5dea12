/*
 * Prices the SKUs of a configurator model and applies the results to the model's items as prices,
 * entitlement, visibility, auxiliary price properties and promotions. As the model is walked,
 * onItemEntry gathers one quantity-1 PricingLineItem per distinct SKU. onFinishTraversal then
 * prices that batch, online or offline, and buildCache expands it into an IPricingCache keyed by
 * item path. apply() reads the cache back onto the items, pricing any SKU missing from the cache
 * one at a time unless pricing is static. apply needs m_pricingCache to be set first, by
 * onFinishTraversal or setPrices.
 */
package com.selnolia.apps.configurator.main;

import com.selnolia.api.apps.appUtils.flowContext.IFlowContext;
import com.selnolia.api.apps.appUtils.flowContext.IFlowManager;
import com.selnolia.api.apps.configurator.IItemBean;
import com.selnolia.api.apps.configurator.IModelBean;
import com.selnolia.api.apps.configurator.IPriceItem;
import com.selnolia.api.apps.configurator.IPricingCache;
import com.selnolia.api.apps.configurator.WalkModel;
import com.selnolia.api.apps.mktMgr.IPromotionAPI;
import com.selnolia.api.apps.pricingMgr.APIPriceListAttribute;
import com.selnolia.api.apps.pricingMgr.IAuxiliaryPrice;
import com.selnolia.api.apps.pricingMgr.PriceCheckAPI;
import com.selnolia.api.apps.pricingMgr.PricingEngineException;
import com.selnolia.api.apps.pricingMgr.PricingLineItem;
import com.selnolia.api.apps.pricingMgr.PricingSource;
import com.selnolia.api.appservices.rulesEngine.IListType;
import com.selnolia.api.exception.SelnoliaException;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.api.objmgr.ObjMgrException;
import com.selnolia.apps.configurator.model.ConfigProperty;
import com.selnolia.apps.configurator.util.ConfigUtils;
import com.selnolia.bean.simple.IRdPromotionSelectionBySKUDate;
import com.selnolia.dcm.authentication.User;
import com.selnolia.dcm.core.SelnoliaAppEnv;
import com.selnolia.dcm.core.SelnoliaRequest;
import com.selnolia.dcm.core.SelnoliaSession;
import com.selnolia.dcm.hosting.StorefrontContext;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Partner, partner type and currency are resolved once in the constructor and shared by the batch
 * pricing, the single-SKU pricing and the cache header.
 */
public class SetEntitlement extends WalkModel {

  private static final Logger log = LogManager.getLogger(SetEntitlement.class);

  /**
   * Holds the line items collected during traversal, one per distinct SKU, and is replaced by the
   * vector that appendPricingDetails returns.
   */
  private Vector m_priceItemVector = new Vector(10);
  /**
   * Stays null until onFinishTraversal or setPrices runs, and apply and dumpPrices dereference it
   * without a check.
   */
  private IPricingCache m_pricingCache = null;
  /**
   * Holds one of the four constants below, chosen in the constructor from the pricingType
   * property.
   */
  protected int m_pricingType;
  /**
   * Maps each SKU to the line item already queued for it, so a SKU shared by several items is
   * priced once.
   */
  protected HashMap m_skuMap = new HashMap(10);

  protected static final int NO_PRICING = 0;
  protected static final int DYNAMIC_PRICING = 1;
  protected static final int STATIC_PRICING = 2;
  protected static final int OVERRIDE_PRICING = 3;
  /**
   * Comes from the flow's effective partner, else the user's partner key, else the fixed key 100.
   */
  private Long partner = null;
  private String partnerType = null;
  private String currency = null;
  /**
   * The offline partner-type and currency codes are looked up only in the offline branch of
   * appendPricingDetails.
   */
  private Long partnerTypeCode = null;
  private Long currencyCode = null;
  private Map currencyMap = null;
  private Map partnerMap = null;


  public SetEntitlement(IModelBean model) throws ICCException {
    super(model);
    // The match is exact and case-sensitive, so "dynamic_pricing" or any unknown value selects
    // NO_PRICING, and a missing property selects STATIC_PRICING.
    String typeString = ConfigUtils.getProperty("pricingType", "STATIC_PRICING");

    Long verticalKey = APIPriceListAttribute.getCurrentCustomerType();
    Long currencyKey = APIPriceListAttribute.getCurrentCurrencyCode();


    User user = User.getCurrentUser();

	IFlowManager flowMgr = (IFlowManager) OMWrapper.getObject(IFlowManager.class);
	IFlowContext currentFlow = flowMgr.getCurrentFlow();
	if (currentFlow != null && currentFlow.getEffectivePartner() != null) {	
		partner = currentFlow.getEffectivePartner().getPartnerKey();
	} else {
		partner = (user != null && user.getPartnerKey() != null) ? user.getPartnerKey() : new Long(100L);
	}
    partnerType = APIPriceListAttribute.getVerticalMarket(verticalKey);
    currency = APIPriceListAttribute.getCurrency(currencyKey);


    if (typeString.equals("STATIC_PRICING")) {
      m_pricingType = STATIC_PRICING;
    } else if (typeString.equals("DYNAMIC_PRICING")) {
      m_pricingType = DYNAMIC_PRICING;
    } else if (typeString.equals("OVERRIDE_PRICING")) {
      m_pricingType = OVERRIDE_PRICING;
    } else
      m_pricingType = NO_PRICING;

  }

  /**
   * Runs the full constructor first and then overwrites its partner, partnerType and currency,
   * including with nulls; in offline mode a null currency or partner type is later filled from
   * request parameters.
   */
  public SetEntitlement(IModelBean model, Long partner, String partnerType, String currency) throws ICCException {
    this(model);
    this.partner = partner;
    this.partnerType = partnerType;
    this.currency = currency;
  }



  /**
   * Gets the prices attribute of this SetEntitlement object
   * 
   * @return The prices value
   */
  public IPricingCache getPrices() {
    return m_pricingCache;
  }



  /**
   * Sets the prices attribute of this SetEntitlement object
   * 
   * @param prices The new prices value
   */
  public void setPrices(IPricingCache prices) {
    m_pricingCache = prices;
  }

  /**
   * Builds one cache entry per model item. An unfilled line item with no alternative is marked not
   * entitled only under DYNAMIC_PRICING, and entitlement is otherwise not set here. A filled line
   * item gets its total price and auxiliary totals and is entitled. An unfilled item that has an
   * alternative is entitled but gets no price.
   */
  private static void addPrice(int pricingType, IPricingCache pricingCache, PricingLineItem lineItem, IItemBean item) throws SelnoliaException {

    IPriceItem priceItem = (IPriceItem) OMWrapper.getObject(IPriceItem.class);
    priceItem.setPath(item.getFullName());
    priceItem.setSKU(item.getSKU());

    // Second part of the condition supports alternate SKUs.
    if (!lineItem.isFilled() && !lineItem.isAnyAlternative()) {
      if (pricingType == DYNAMIC_PRICING) {
        priceItem.setIsEntitled(false);
      }
    } else {
      if (lineItem.isFilled()) {
		double v = lineItem.getTotalPrice();	
		// new BigDecimal(double) keeps the exact binary value, so a total of 0.1 is stored as
		// 0.1000000000000000055511151231257827...
		priceItem.setPrice(new BigDecimal(v));
		priceItem.setAuxillaryPrices(lineItem.getAuxDecimalTotalPrices());
      }
      priceItem.setIsEntitled(true);
    }

    pricingCache.put(priceItem);

  }

  /**
   * Stamps the cache with the model's last-modified time, partner, currency, partner type and
   * model name. It then adds an entry for every model item sharing each line item's SKU, so a SKU
   * with no matching items contributes nothing.
   */
  private IPricingCache buildCache(Vector items) throws SelnoliaException {
    IPricingCache ret = (IPricingCache) OMWrapper.getObject(IPricingCache.class);

    IModelBean model = (IModelBean) getRoot();

    ret.setLastModified(model.getLastModified());
    ret.setPartner(partner);
    ret.setCurrencylName(currency);
    ret.setPartnerType(partnerType);
    ret.setModelName(model.getModelName());

    for (int i = 0; i < items.size(); i++) {
      PricingLineItem lineItem = (PricingLineItem) items.get(i);
      ArrayList itemList = model.getItemsBySku(lineItem.getSKU());
      if (itemList != null && itemList.size() > 0) {
        for (int j = 0; j < itemList.size(); j++) {
          IItemBean item = (IItemBean) itemList.get(j);
          addPrice(m_pricingType, ret, lineItem, item);
        }
      }
    }

    return (ret);
  }

   /**
    * Checks the prices of the collected line items through the pricing API.
    */
   private Vector appendPricingDetails(Vector priceItemVector) {
    try
    {
       PricingSource       pricingSource = null;
       Boolean isOffline = (Boolean) SelnoliaAppEnv.getAppVariable("configurator.isofflinemode");
       if (isOffline != null && isOffline.booleanValue())
       {
         pricingSource = (PricingSource)SelnoliaAppEnv.getAppVariable("offline.pricingsource");
         partnerMap = (Map) SelnoliaAppEnv.getAppVariable("offline.partnertable.s2c");
         currencyMap = (Map) SelnoliaAppEnv.getAppVariable("offline.currencytable.s2c");
         // Request parameters are consulted only when the constructor or caller left these values
         // null.
         if (currency == null) currency = SelnoliaRequest.getCurrentRequest().getParameter("currency");
         if (partnerType == null) partnerType = SelnoliaRequest.getCurrentRequest().getParameter("customerType");

         // The app-variable tables translate the currency and partner-type strings into the
         // numeric codes the pricing source takes.
         currencyCode = (Long)currencyMap.get(currency);
         partnerTypeCode = (Long)partnerMap.get(partnerType);

     	 priceItemVector = pricingSource.checkPrice(priceItemVector,(Timestamp)null,partnerTypeCode,(Long)null,currencyCode);
       }
       else {
         SelnoliaSession session = SelnoliaAppEnv.getCurrentSession();

	     	String configTestPartnerKey = ((String)session.getAttribute("configTestPartnerKey"));
  	  	Long partnerKey = partner;
       	Long storeFrontKey = getStoreFrontKey();
       	Long verticalKey = getVerticalKey();
       	Long currencyKey = getCurrencyKey();
     	  // A non-empty configTestPartnerKey session attribute replaces the partner. A non-numeric
     	  // value throws inside the try, so no price check runs.
     	  if (configTestPartnerKey != null && configTestPartnerKey.length() > 0)
     	    partnerKey = new Long(configTestPartnerKey);

     	  String dt = 	((String)session.getAttribute("defaultDate"));
     	  // Parses the session's defaultDate attribute, falling back to the current time.
     	  Timestamp defaultDate = getDefaultDate(dt);

  	    PriceCheckAPI.Check(m_priceItemVector, defaultDate, partnerKey, storeFrontKey, verticalKey, currencyKey, true);
       }

    }
    catch(Exception e)
    {
      e.printStackTrace();
    }
    return priceItemVector;
  }

  /**
   * Writes the cache header and every cached item at debug level.
   */
  protected void dumpPrices() {
    ArrayList items = m_pricingCache.items();

    log.debug("Model: " + m_pricingCache.getModelName());
    log.debug("Currency: " + m_pricingCache.getCurrency());
    log.debug("Partner: " + m_pricingCache.getPartner());
    log.debug("PartnerType: " + m_pricingCache.getPartnerType());
    log.debug("time: " + m_pricingCache.getLastModified());

    for (int i = 0; i < items.size(); i++) {
      Object o = items.get(i);
      log.debug(o.toString());
    }
  }

  /**
   * For each model SKU missing from the cache, any pricing type except STATIC_PRICING prices that
   * SKU alone at the current time, adds its items to the cache and re-reads them. Under
   * STATIC_PRICING a missing SKU is skipped. Each cached entry is then matched to its item by
   * path: an entitled entry sets price, entitlement and auxiliary prices, and under
   * DYNAMIC_PRICING an unentitled entry disables and hides the item.
   */
  public void apply() throws SelnoliaException {
	String showPromotions = ConfigUtils.getProperty("showPromotions", "false");
	Boolean temp = (Boolean) SelnoliaAppEnv.getAppVariable("configurator.isofflinemode"); 
	IModelBean model = (IModelBean) getRoot();
    ArrayList items = model.getAllSkus();
    boolean offline = false;
    if (null != temp) {
    	offline = temp.booleanValue();
    }
    // check for price in cache. If not found, ask the pricing engine.
    for (int i = 0; i < items.size(); i++) {
      String sku = (String) items.get(i);
      ArrayList priceItems = m_pricingCache.getSkuItems(sku);
      if (priceItems == null && (m_pricingType != STATIC_PRICING)) {
        PricingLineItem lineItem = (PricingLineItem) OMWrapper.getObject(PricingLineItem.class);
        Vector priceItemVector = new Vector();
        ArrayList itemList = model.getItemsBySku(sku);

        Long storeFrontKey = getStoreFrontKey();
	    Long verticalKey = getVerticalKey();
        Long currencyKey = getCurrencyKey();

        lineItem.setQuantity(1L);
        lineItem.setSKU(sku);
        priceItemVector.addElement(lineItem);
        PriceCheckAPI.Check(priceItemVector, new Timestamp(System.currentTimeMillis()),
                            partner, storeFrontKey, verticalKey, currencyKey, true);

        for (int j = 0; itemList != null && j < itemList.size(); j++) {
          IItemBean item = (IItemBean) itemList.get(j);
          addPrice(m_pricingType, m_pricingCache, lineItem, item);

        }
        priceItems = m_pricingCache.getSkuItems(sku);
      }      

      // This sits inside the SKU loop, so with debug enabled the whole cache is dumped once per
      // SKU.
      if (log.isDebugEnabled()) {
        dumpPrices();
      }
      for (int j = 0; priceItems != null && j < priceItems.size(); j++) {
        IPriceItem lineItem = (IPriceItem) priceItems.get(j);
        IItemBean item = model.getObject(lineItem.getPath());
        if (item != null) {
          if (lineItem.getIsEntitled()) {

			 List auxPrices = lineItem.getAuxillaryPrices();
			 // An entitled entry from an alternative SKU has no price, so the item keeps its
			 // existing price.
			 if(lineItem.getPrice() != null) {
			 	BigDecimal v = lineItem.getPrice(); 
			 	item.setPrice(v.doubleValue());
 	     		        }
                         item.setEntitlement(true);

			 if (auxPrices != null && auxPrices.size() > 0) {
				setAuxillaryPrices(item, auxPrices);
			 }
			if (log.isDebugEnabled()) {
				log.debug("SKU=" + lineItem.getPath() + " setting price and entitlement");
			}
          }
          else {
            if (m_pricingType == DYNAMIC_PRICING) {
			    item.setEntitlement(false);
		        item.setIsViewable(false);

                if (log.isDebugEnabled()) {
		           log.debug("user doesn't have rights to see "+ getCurrentPath() + " set _isViewable to false");
		        }

	         }
          }

        }
      }
    }
    // Promotions are fetched only online and only when showPromotions is "true" in any letter
    // case.
    if (!offline && (showPromotions != null && showPromotions.equalsIgnoreCase("true")))
    {
    	// initialize iPromotionAPI bean
    	IPromotionAPI iPromotionAPI = (IPromotionAPI)OMWrapper.getObjectByName ( "com.selnolia.api.apps.mktMgr.IPromotionAPI") ;
    	
    	// acquire required params for the PromotionAPI 
	IFlowManager flowMgr = (IFlowManager) OMWrapper.getObject(IFlowManager.class) ;
	IFlowContext currentFlow = null;
	User currentUser = null;
	User effectiveUser = null;
	Long partnerKey = null;
	Long curPartnerKey = null;
	String localeName = null;
	IRdPromotionSelectionBySKUDate[] promoBeans = null;
	// Only SKUs present in the cache are checked for promotions.
	String[] skus = m_pricingCache.getSKUs();

	if (flowMgr != null)
		    currentFlow = flowMgr.getCurrentFlow () ;
	if (currentFlow != null)
	{
		currentUser = currentFlow.getCurrentUser();
		effectiveUser = currentFlow.getEffectiveUser();
	}
	if (effectiveUser != null)
		partnerKey = effectiveUser.getPartnerKey();
	if (StorefrontContext.getStorefrontContext ().getCurrentStorefront () != null)
		curPartnerKey = StorefrontContext.getStorefrontContext ().getCurrentStorefrontPartnerKey();
	if (currentUser != null)
		localeName = currentUser.getLocaleName();
	
	// All three values are required; if the flow, the effective user's partner, the storefront or
	// the locale is missing, no promotions are applied.
	if (partnerKey != null && curPartnerKey != null && localeName != null)
        promoBeans = iPromotionAPI.CheckPromotion(skus,partnerKey,curPartnerKey,localeName);
		
	if(promoBeans != null)
	{	
		for(int i=0;i<promoBeans.length;i++){
 		 	IRdPromotionSelectionBySKUDate promoBean = promoBeans[i];
		 	// Only promotions that carry a URL are attached to the items with the requested SKU.
		 	if(promoBean.getURL() != null){
		 	   ArrayList itemList = model.getItemsBySku(promoBean.getRequestSKU());                       
		 	   if(itemList != null && itemList.size() > 0){                                               
		 	   	for(int j=0;j < itemList.size();j++){                                                  
		 	   		IItemBean item = (IItemBean) itemList.get(j);                    
		 	   		if (item != null){  			    
		 	   		item.setPromotion(promoBean);	   
		 	   		}
			 	}                                                                                  
			   }
			}
		}
	}

    }

  }
  
  /**
   * Each auxiliary price becomes a numeric property (type 1) named by its price-type property
   * name. The names are also collected in the list property _auxPriceNames (type 2).
   */
  private void setAuxillaryPrices(IItemBean item, List auxPrices) throws ObjMgrException {
  	IListType listType = (IListType) OMWrapper.getObject(IListType.class);
  	item.setAuxPrices(auxPrices);
  	  	
    listType.setListName("_auxPriceNames");
	for (int i=0; i<auxPrices.size(); i++) {
  	    IAuxiliaryPrice auxPrice = (IAuxiliaryPrice) auxPrices.get(i);

		createOrSetProperty(item, auxPrice.getPriceTypePropertyName(), new Double(auxPrice.getPrice().doubleValue()), 1);
		listType.addListValue(auxPrice.getPriceTypePropertyName());
	}

	createOrSetProperty(item, "_auxPriceNames", listType, 2);
  }
  
  /**
   * A property already on the item is replaced as it is, while a new one is marked transient.
   */
  private void createOrSetProperty(IItemBean item, String name, Object value, int type) {
  	if (item.getProperties().get(name) != null) {
		ConfigProperty cp = new ConfigProperty(name, value, type);
		item.set(cp);
	} else {
		// properties that did not exist before are added as transient
		ConfigProperty cp = new ConfigProperty(name, value, type);
		cp.setTransient();
		item.set(cp);
	}
  }

  /**
   * Prices only when at least one SKU was collected, but always builds the cache, so a model with
   * no priced SKUs still gets an empty cache carrying the header fields.
   */
  public void onFinishTraversal() throws SelnoliaException {
	if(m_priceItemVector.size() > 0) {
      m_priceItemVector = appendPricingDetails(m_priceItemVector);
    }
    m_pricingCache = buildCache(m_priceItemVector);
  }

  /**
   * Collects SKUs only under DYNAMIC_PRICING or OVERRIDE_PRICING and skips null or empty SKUs. It
   * always returns 0.
   */
  public int onItemEntry(IItemBean item) throws SelnoliaException {
	String sku = null;
    if (m_pricingType != NO_PRICING && m_pricingType != STATIC_PRICING) {
		
	    if ((sku = item.getSKU()) != null && sku.length() > 0) {
          if (m_skuMap.get(sku) == null) {
          	PricingLineItem lineItem = (PricingLineItem) OMWrapper.getObject(PricingLineItem.class);
			lineItem.setQuantity(1L);
			lineItem.setSKU(sku);

			m_priceItemVector.addElement(lineItem);
			m_skuMap.put(sku,lineItem);
          }
    	}
    }

    return 0;
  }

  /**
   * Prints each line item's SKU and total price to standard output.
   */
  private void printPrices(Vector lineItems) {
    for (int i = 0; i < lineItems.size(); i++) {
      PricingLineItem next = (PricingLineItem) lineItems.elementAt(i);
      System.out.println("TEST -> SKU = " + next.getSKU() + " PRICE = " + next.getTotalPrice());
    }
  }
  /**
   * For input "3/15/Y", month 3 becomes Date month index 2, day 15 stays, and year Y is offset by
   * 1900, giving local midnight on that day. Input with a missing slash or a non-numeric part
   * throws, and the catch keeps the current time.
   */
  private Timestamp getDefaultDate(String dt) {
  // parses dt as month/day/year; falls back to the current time
  long time = java.lang.System.currentTimeMillis();
  Timestamp defaultDate = new Timestamp(time);
  try {
  if (dt != null  && dt.length() > 0){
	int slash1 = dt.indexOf("/");
	int mnth = Integer.parseInt(dt.substring(0,slash1));
	int slash2 = dt.indexOf("/",slash1+1);
	int day = Integer.parseInt(dt.substring(slash1+1,slash2));
	int yr = Integer.parseInt(dt.substring(slash2+1));	
	Date date = new Date(yr-1900,mnth-1,day);
	time = date.getTime();
	defaultDate = new Timestamp(time);
      }
  } catch (Exception e) {}
  return defaultDate;
  }
  
  
  /**
   * A defaultStorefront property takes precedence, and a non-numeric value throws
   * NumberFormatException because it is parsed outside the try. Otherwise the current storefront
   * key is used, and any Throwable there yields null.
   */
  public Long getStoreFrontKey() throws PricingEngineException
  {
	Long ret = null;
	String value = ConfigUtils.getProperty("defaultStorefront",null);

	if (value != null)
	{
		ret = new Long(value);
	}
	else try
	{
    		ret = StorefrontContext.getStorefrontContext().getCurrentStorefrontKey();
	}
	catch (Throwable p)
	{
	}
	return ret;
  }

	/**
	 * Looks up the key for partnerType, treating any Throwable as not found, and then falls back
	 * to the defaultVertical property or null.
	 */
	public Long getVerticalKey()
	{
		Long ret = null;
		try
		{
    			ret = APIPriceListAttribute.getVerticalMarketKey(partnerType);
		}
		catch (Throwable p)
		{
		}

		if (ret == null)
		{
			String value = ConfigUtils.getProperty("defaultVertical",null);
			if (value != null)
			{
				ret = new Long(value);
			}
		}

		return ret;
	}

	/**
	 * Looks up the key for currency in the same way, falling back to the defaultCurrency property
	 * or null.
	 */
	public Long getCurrencyKey()
	{
		Long ret = null;
		try
		{
    			ret = APIPriceListAttribute.getCurrencyKey(currency);
		}
		catch (Throwable p)
		{
		}

		if (ret == null)
		{
			String value = ConfigUtils.getProperty("defaultCurrency",null);
			if (value != null)
			{
				ret = new Long(value);
			}
		}

		return ret;
	}

}
