package com.selnolia.api.apps.pricingMgr;

import com.selnolia.api.apps.appUtils.util.AppsLookupHelper;
import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.dataservices.DsQueryOperators;
import com.selnolia.api.dataservices.IDsQuery;
import com.selnolia.api.dataservices.QueryHelper;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.globalcache.GlobalCache;
import com.selnolia.api.globalcache.GlobalCacheManager;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.api.preferences.LegacyPreferences;
import com.selnolia.bean.simple.PriceListHeaderBean;
import com.selnolia.bean.simple.PriceListOnlyBean;
import com.selnolia.bean.simple.PriceListOnlyListBean;
import com.selnolia.bean.simple.UserPriceListBean;
import com.selnolia.bean.simple.UserPriceListListBean;
import com.selnolia.dcm.authentication.User;
import com.selnolia.dcm.core.SelnoliaAppEnv;
import com.selnolia.dcm.core.SelnoliaSession;
import com.selnolia.dcm.hosting.StorefrontContext;

import java.lang.ref.SoftReference;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Provides the sets of Vertical Markets and Currency codes that correspond to a
 * <code>PartnerKey</code>, based on the partner's price list assignments.
 */
public class APIPriceListAttribute {
    private static final Logger log = LogManager.getLogger(APIPriceListAttribute.class);


    //indicates whether the pricelistheaderBean will be cached or re-retrieved each time.
    //defaults to true
    private boolean cachedPriceListHeader = true;


    //caching capability indicator for the VerticalMarket and Currency LOV.
    //map twd the enterpriseProperty - BusinessRule.C3_Pricing.enableCurrencyCustomerTypeCache
    private static boolean CACHE_CURRENCY_VERTICAL = true;

    //lifetime for the cached Currency and verticalList.
    //30 * 60 * 1000 => 30 mins
    private static long CACHE_EXPIRY = 30 * 60 * 1000;

    //this is a key list of all storefronts that will be used by the G-Cache
    //for purging and such. basically maintain a list of all currency/vertical list
    //cache entries
    private static HashMap storeFrontList = new HashMap();

    //constant for use by the assigendPartner method
    public static final String SUPPLIER_CUSTOMERS = "SUPPLIER_CUSTOMERS";

    /**
     * Constructor
     */
    public APIPriceListAttribute() {
	}


	/**
	 *  constructor accepting a caching flag; the priceListHeaderBean cache
	 *  stays enabled regardless of the flag
	 */
	public APIPriceListAttribute(boolean cachePriceListHeader) {
	    
	}

	public static Vector getValidVerticalMarkets() throws ICCException {
        // Touches the session before the overload looks up the current user.
        SelnoliaAppEnv.getCurrentSession();        //initialize session object
		return getValidVerticalMarkets(null);
	}

	public static Vector getValidCurrencies() throws ICCException {
        SelnoliaAppEnv.getCurrentSession();        //initialize session object
		return getValidCurrencies(null);
	}

    /**
     * Gets the Valid VerticalMarkets.
     * @param partnerKey indicates the partner to retrieve the price list assignments
     * @exception ICCException If the Valid VerticalMarket cannot be retrieved
     */
	public static Vector getValidVerticalMarkets(Long partnerKey) throws ICCException {
	    return getValidVerticalMarkets(partnerKey, null);
	}

	public static Vector getValidVerticalMarkets(Long partnerKey, Long storeFront) throws ICCException {
		// A null partner key means the current user's partner; a null storefront is passed on and
		// is part of the cache key.
		if(partnerKey == null) partnerKey = com.selnolia.dcm.authentication.User.getCurrentUser().getPartnerKey();
		// new Vector copies the helper's list, so callers may change the returned Vector without
		// touching the cached helper.
		return new Vector(getAttribute(partnerKey, storeFront).getAvailableCustomerTypes());
	}

	public static Vector getValidCurrencies(Long partnerKey) throws ICCException {
	    return getValidCurrencies(partnerKey, null);
	}

    /**
     * Gets the Valid Currencies.
     * @param partnerKey indicates the partner to retrieve the price list assignments
     * @exception ICCException If the Valid Currencies cannot be retrieved
     */
	public static Vector getValidCurrencies(Long partnerKey, Long storeFront) throws ICCException {
	    if(partnerKey == null) partnerKey = com.selnolia.dcm.authentication.User.getCurrentUser().getPartnerKey();
	    return new Vector(getAttribute(partnerKey, storeFront).getAvailableCurrencyCodes());
	}

	public static String getCurrency(Long key) throws ICCException {
		// Null in, null out; the key is narrowed with intValue, so only values in int range map as
		// given.
		if(null == key) return null;
		return AppsLookupHelper.getCurrencyForCode(key.intValue());
	}

	public static String getVerticalMarket(Long key) throws ICCException {
		if(key != null) return AppsLookupHelper.getCustomerTypeForCode(key.intValue());
		return null;
	}

	public static Long getCurrencyKey(String name) throws ICCException {
		if(null == name) {
        	debugStmt("getCurrencyKey(null) is called");
			return null;
		}
		// Lookup failures become null here, unlike getVerticalMarketKey, which lets ICCException
		// through; getAttribute relies on this null to skip unknown codes.
		try {
			return new Long(AppsLookupHelper.getCodeForCurrency(name));
        } catch (ICCException e) {
			return null;
		}
	}

	public static Long getVerticalMarketKey(String name) throws ICCException {
		if(null == name) return null;
		return new Long(AppsLookupHelper.getCodeForCustomerType(name));
	}

	private static PricingAPIHelper getAttribute(Long partnerKey) throws ICCException {
		return getAttribute(partnerKey, null);
	}
    /**
     * This method will return all 'Currency' and 'Vertical' objects for which there is a proce list.
     */
    private static PricingAPIHelper getAttribute(Long partnerKey, Long storeFront) throws ICCException {

        //if caching enabled, try to pull from cache
        if (isCurrencyVerticalCacheEnabled()) {
            // On a hit this returns the instance held in the global cache, so callers that set
            // defaults on it (getCutomerTypeAndCurrency does) change the cached object every later
            // caller with the same key sees.
            PricingAPIHelper result = getCachedPricingAPIHelper(partnerKey, storeFront);

            if (result != null) {
                //found current item in cache, return directly
                return result;
            }
        }


        // The Vectors keep the order in which price lists come back, and contains() drops repeats;
        // the order matters because getCutomerTypeAndCurrency takes element 0 as the default.
        Vector currencies = new Vector();
        Vector verticals = new Vector();

        // Price lists are selected as of this moment; with caching on, a list that becomes valid
        // later shows up only after expiry or a reset.
        Timestamp requestDate = new Timestamp(System.currentTimeMillis());

		IPriceListSearch plSearch = (IPriceListSearch) OMWrapper.getObject(IPriceListSearch.class);

        PriceListOnlyListBean priceListSet = plSearch.selectPriceLists(partnerKey, storeFront, requestDate);
        ListIterator iterator = priceListSet.getIterator();
        while (iterator.hasNext()) {
            PriceListOnlyBean priceList = (PriceListOnlyBean) iterator.next();

            Long v = priceList.getVerticalKey();
        	if (v != null && !verticals.contains(v))
        		verticals.addElement(v);

            // The currency code is stored as its numeric key; a code the lookup does not know
            // becomes null here and is skipped rather than failing the whole call.
            Long c = getCurrencyKey(priceList.getCurrencyCode());
            if (c != null && !currencies.contains(c))
                currencies.addElement(c);
        }

        PricingAPIHelper result = new PricingAPIHelper();
        result.setAvailableCurrencyCodes(currencies);
        result.setAvailableCustomerTypes(verticals);        
        
        //cache retrieved item.
        if (isCurrencyVerticalCacheEnabled()) {
            // The result is cached even when both lists are empty, so a partner with no price
            // lists keeps getting empty lists until the entry expires or is reset.
            cachePricingAPIHelper(partnerKey, storeFront, result);
        }

        return result;
    }


    public Long getPriceListAttributeKey(Long key, String type) throws ICCException {
        PriceListHeaderBean plhb = getPriceListHeader(key);
		Long attrKey = null;
        if (plhb != null) {
            // type is matched ignoring case; any other value returns null, and a null type throws
            // NullPointerException.
            if (type.equalsIgnoreCase("VerticalMarketName"))
            	attrKey = plhb.getVerticalKey();
            else if (type.equalsIgnoreCase("CurrencyCode"))
            	attrKey = getCurrencyKey(plhb.getCurrencyCode());
        }
        return attrKey;
    }

    public String getPriceListAttribute(Long key, String type) throws ICCException {
        PriceListHeaderBean plhb = getPriceListHeader(key);
		String s = null;
        if (plhb != null) {
            if (type.equalsIgnoreCase("VerticalMarketName"))
            	s = getVerticalMarket(plhb.getVerticalKey());
            else if (type.equalsIgnoreCase("CurrencyCode"))
            	s = plhb.getCurrencyCode();
        }
        return s;
    }

    public static PricingAPIHelper getCutomerTypeAndCurrency(Long partnerKey) throws ICCException {
    	return getCutomerTypeAndCurrency(partnerKey, null);
    }

    /**
     * The first vertical and first currency found become the defaults, in price-list order; an
     * empty list leaves that default null.
     */
    public static PricingAPIHelper getCutomerTypeAndCurrency(Long partnerKey, Long storeFront)
        throws ICCException
    {
    	
        Long userVertical = null;
        Long userCurrency = null;

        //get partner list by calling getAttribute() method in APIPriceListAttribute class.
        PricingAPIHelper partnerList = getAttribute(partnerKey, storeFront);       //throws exception
        //retrieve first vertical market from partnerlist
        	List partnerVerticals = partnerList.getAvailableCustomerTypes();
        	if(!partnerVerticals.isEmpty()) {
        	    userVertical = (Long)partnerVerticals.get(0);
        	}
        	else {
        	    userVertical = null;
        	}
        	partnerList.setDefaultCustomerType(userVertical);
            //retrieve first currency from partnerlist
        	List partnerCurrencies = partnerList.getAvailableCurrencyCodes();
        	if(!partnerCurrencies.isEmpty()) {
        	    userCurrency = (Long)partnerCurrencies.get(0);
        	}
        	else {
        	    userCurrency =  null;
        	}
        	partnerList.setDefaultCurrencyCode(userCurrency);

        	return partnerList;
    }

    /**
     * expire the cached verticalMarket and Currency List found for the provided partnerKey
     *
     * @param partnerKey - indicates which currency/vertical cache to be expired.
     */
    public static void resetCutomerTypeAndCurrency(Long partnerKey) {
    	expireCurrencyVerticalCache(partnerKey, null);
    }

    public static void resetCutomerTypeAndCurrency(Long partnerKey, Long storeFront) {
    	expireCurrencyVerticalCache(partnerKey, storeFront);
    }

    /**
     *	Assigns CustomerType (VerticalMarket) and CurrencyCode values to the session
     *
     *  @exception ICCException if there are any business entity related processing errors.
     */
    public void establishVerticalMarketAndCurrencyCode()
        throws ICCException
        {
        // PricingEngineConstants.ALL_SUPPLIERS is passed as the storefront, so the cache key is
        // built with that value.
        establishVerticalMarketAndCurrencyCode(PricingEngineConstants.ALL_SUPPLIERS);
        }


    /**
     * This method is used to set the vertical and currency that are a default value
     * for the current user, and the vertical and currency that are the current
     * value for the user.  These values are stored in the session.
     */
    public void establishVerticalMarketAndCurrencyCode(Long storeFront)
        throws ICCException {

        SelnoliaAppEnv.getCurrentSession();
        // A user with no partner key falls back to partner key 1.
        Long partnerKey = com.selnolia.dcm.authentication.User.getIdentifiedUser(false).getPartnerKey();
        if (partnerKey==null) partnerKey = new Long(1);
        PricingAPIHelper helper = getCutomerTypeAndCurrency(partnerKey, storeFront);

        //retrieve first vertical market from partnerlist
        Long userVertical = helper.getDefaultCustomerType();
        //retrieve first currency from partnerlist
        Long userCurrency = helper.getDefaultCurrencyCode();

        debugStmt("set vertical market in session to : " + userVertical);
        debugStmt("set currency in session to : " + userCurrency);

        //store the values on the session
        setCurrentCurrencyAndVertical(userCurrency, userVertical);
        // Current and default values start equal; later calls to setCurrentCurrencyAndVertical can
        // change the current pair while the defaults stay.
        setDefaultCurrencyAndVertical(userCurrency, userVertical);
    }


    /**
     *	Sets VerticalMarket and CurrencyCode values to the session
     */
    public static void setCurrentCurrencyAndVertical(Long currencyCode, Long verticalMarket) {
        // These session key names must match the ones read back by getCurrentCurrencyCode and
        // getCurrentCustomerType.
        SelnoliaSession session = SelnoliaAppEnv.getCurrentSession();
        session.cache("CurrencyCode", currencyCode);
        session.cache("VerticalMarket", verticalMarket);
    }

    /**
     *	Sets Default VerticalMarket and CurrencyCode values to the session
     */
    public static void setDefaultCurrencyAndVertical(Long currencyCode, Long verticalMarket) {
        SelnoliaSession session = SelnoliaAppEnv.getCurrentSession();
        session.cache("DefaultCurrencyCode", currencyCode);
        session.cache("DefaultVerticalMarket", verticalMarket);
    }


    /**
     *	Retrieves VerticalMarket from session
     */
    public static Long getCurrentCustomerType() {
        SelnoliaSession session = SelnoliaAppEnv.getCurrentSession();
        return (Long)session.retrieve("VerticalMarket");
    }

    /**
     *	Retrieves current CurrencyCode from session
     */
    public static Long getCurrentCurrencyCode() {
        SelnoliaSession session = SelnoliaAppEnv.getCurrentSession();
        return (Long)session.retrieve("CurrencyCode");
    }

    /**
     *	Retrieves default VerticalMarket from session
     */
    public static Long getDefaultCustomerType() {
        SelnoliaSession session = SelnoliaAppEnv.getCurrentSession();
        return (Long)session.retrieve("DefaultVerticalMarket");
    }

    /**
     *	Retrieves default CurrencyCode from session
     */
    public static Long getDefaultCurrencyCode() {
        SelnoliaSession session = SelnoliaSession.getCurrentSession();
        return (Long)session.retrieve("DefaultCurrencyCode");
    }

    /**
     * Returns a set of customers that a supplier has distributed a price list to
     * @param supplierKey the supplier's partner key
     * @return the set of customer partner keys who have been assigned a price list by <code>supplierKey</code>
     */
    public static Set getAssignedPartners(Long supplierKey) throws ICCException {
        // The set is built once per session and kept under SUPPLIER_CUSTOMERS; later calls in the
        // same session return it without querying.
        Set supplierCustomers = (Set)SelnoliaAppEnv.getCurrentSession().getAttribute(SUPPLIER_CUSTOMERS);
        if(supplierCustomers == null) {
            supplierCustomers = new HashSet();
            UserPriceListListBean userPriceListListBean = (UserPriceListListBean)OMWrapper.getObject(UserPriceListListBean.class);
            IDsQuery dsQuerySupplier = QueryHelper.newWhereClause("SupplierKey", DsQueryOperators.EQUALS, supplierKey);
            IDsQuery subquery = QueryHelper.newSubQuery("PriceListKey", "PriceListHeader", dsQuerySupplier);
            DataContext dataContext = new DataContext();
            dataContext.setMaxResults(-1);
            dataContext.setNumPerPage(-1);
            userPriceListListBean.restore(dataContext, subquery);
            Iterator iter = userPriceListListBean.getIterator();
            while(iter.hasNext()) {
                UserPriceListBean userPriceListBean = (UserPriceListBean)iter.next();
                Long partnerKey = userPriceListBean.getPartnerKey();
                // A HashSet, so a partner holding several of the supplier's price lists appears
                // once.
                supplierCustomers.add(partnerKey);
            }            
            SelnoliaAppEnv.getCurrentSession().setAttribute(SUPPLIER_CUSTOMERS, supplierCustomers);        
        }
        return supplierCustomers;
    }

    private static Long getStoreFrontPartnerKey()
        throws PricingEngineException {
        Long storeFront = null;
        // Null for the default storefront, otherwise the current storefront's partner key.
        if (!StorefrontContext.getStorefrontContext().getCurrentStorefront().getIsDefault())
            storeFront = StorefrontContext.getStorefrontContext().getCurrentStorefrontPartnerKey();
            
        return storeFront;
    }

// -- [START] PriceListHeader Cache usage --

    //holding a (soft) reference to the PriceListHeader's currently "in-use", so that we
    //don't have to re-retrieve from the database for each Pricestate that must be
    //updated
    private Hashtable priceListHeaderCache = new Hashtable();

    /**
     * returns the PriceListHeaderBean associated with key value
     * will retrieve the object from cache if <code>this.cachedPriceListHeader</code> is set to true
     * @param key the pricelistheader to retrieve
     * @return the requested pricelistheaderbean
     */
    private PriceListHeaderBean getPriceListHeader(Long key)
    	throws ICCException {
		PriceListHeaderBean plhb;

        //if "cachedPriceListHeader" is set to true, then attempt to retrieve from cache
        if (cachedPriceListHeader) {
        	// The cache belongs to this instance; SoftReference lets the collector reclaim headers
        	// under memory pressure, and entries have no other expiry.
        	SoftReference ref = (SoftReference)priceListHeaderCache.get(key);
        	if (ref != null) {
        		PriceListHeaderBean cached = (PriceListHeaderBean)ref.get();
        		//a cleared reference falls through to a fresh retrieval
        		if (cached != null) return cached;
        	}
        }

        //retrieve from database, and if required, store the item in the cache
        plhb = (PriceListHeaderBean)OMWrapper.getObject(PriceListHeaderBean.class);
        plhb.setPriceListKey(key);
        plhb.restore(-1, false);
        if (plhb != null && cachedPriceListHeader)
            priceListHeaderCache.put(key, new SoftReference(plhb));

        return plhb;
    }

// -- [END] PriceListHeader Cache usage --

    private static boolean debug = false;

    private static void debugStmt(String stmt) {
        if (debug)
			System.err.println(stmt);
    }

// -- [START] Currency and Vertical List Cache handling --

	/**
	 * generates the cache key based on the partnerkey and storefront id
	 *
	 * @param partnerKey - partnerkey
	 * @param storeFront - storefront id (not PARTNERKEY)
	 * @return cacheKey <CURRENCY_VERTICAL>_<PARTNER_KEY>_<STORE_FRONT>
	 */
	private static String buildCacheKey(Long partnerKey, Long storeFront) {
		// Null parts are written as text, so partner 42 with no storefront gives
		// "CVHelper_42_null", an entry separate from "CVHelper_42_7" for storefront 7.
		String cacheKey = "CVHelper_" + partnerKey + "_" + storeFront;
		return cacheKey;
	}

	/**
	 * wrapper method to extract the currency/vertical acceptance list
	 * from cache.
	 *
	 * @param partnerKey - inquiring PartnerKey
	 * @param storeFront - StoreFrontId
	 *
	 * @return the cached PricingAPIHelper, or null if no entry exists
	 */
	private static PricingAPIHelper getCachedPricingAPIHelper(Long partnerKey, Long storeFront) {

		GlobalCache cache = GlobalCacheManager.getGlobalCache();
		PricingAPIHelper helper = (PricingAPIHelper)cache.get(buildCacheKey(partnerKey, storeFront));


        if (helper != null) {
            log.debug("**** cached pricingAPIHelper <<<FOUND>>> for [" + buildCacheKey(partnerKey, storeFront) + "]");

        } else {
            log.debug("**** cached pricingAPIHelper <<<NOT FOUND>>> for [" + buildCacheKey(partnerKey, storeFront) + "]");
        }

		return helper;
	}

	/**
	 * wrapper method to add the currency/customertype attribute list to the cache
	 */
	private static void cachePricingAPIHelper(Long partnerKey, Long storeFront, PricingAPIHelper helper) {

		GlobalCache cache = GlobalCacheManager.getGlobalCache();

		cache.cache(buildCacheKey(partnerKey, storeFront), helper, getCurrencyVerticalCacheExpiry());

		//add the storefrontId to the storeFrontList - needed later when we need to expire
		//the cache.  We will need to build a cache key based on this value
		addtoStoreFrontList(storeFront);

		log.debug("**** cached pricingAPIHelper <<<ADDED>>> for [" + buildCacheKey(partnerKey, storeFront) + "]");

	}


	/**
	 * is currency/verticalList caching enabled??
	 *
	 * @return if BusinessRule.C3_Pricing.enableCurrencyCustomerTypeCache ENT-prop found, return
	 * 				value, other wise return default
	 */
	protected static boolean isCurrencyVerticalCacheEnabled() {

		Boolean bCacheCurrencyVertical = null;

		// The preference is read on every call rather than kept in a field.
		String strCache = LegacyPreferences.getString("BusinessRule.C3_Pricing.enableCurrencyCustomerTypeCache");
        log.debug("**** BusinessRule.C3_Pricing.enableCurrencyCustomerTypeCache is [" + strCache + "]");

		if (strCache != null) {
			try {
				// Boolean.valueOf gives true only for "true" in any case, so any other text, after
				// trimming, turns caching off.
				bCacheCurrencyVertical = Boolean.valueOf(strCache.trim());
               	log.debug("**** BusinessRule.C3_Pricing.enableCurrencyCustomerTypeCache value is [" + bCacheCurrencyVertical + "]");

			} catch (Throwable t) {
               	bCacheCurrencyVertical = CACHE_CURRENCY_VERTICAL;
               	log.debug("**** BusinessRule.C3_Pricing.enableCurrencyCustomerTypeCache EXCEPTION reading, using default value [" +
               	           bCacheCurrencyVertical + "]");
			}
		} else {
           	bCacheCurrencyVertical = CACHE_CURRENCY_VERTICAL;
           	log.debug("**** BusinessRule.C3_Pricing.enableCurrencyCustomerTypeCache is NOT set, using default value [" +
           	           bCacheCurrencyVertical + "]");
		}

		return bCacheCurrencyVertical;
	}

	/**
	 * what is Currency/verticalList Cache expiry??
	 * should be in (msecs)
	 *
	 * @return if BusinessRule.C3_Pricing.currencyCustomerTypeCacheExpiry ENT-prop found, return
	 * 				value, other wise return default
	 */
	protected static long getCurrencyVerticalCacheExpiry() {

		Long lCurrencyVerticalCacheExpiry = null;

		//expiry of currency/vertical
		String strCacheExpiry = LegacyPreferences.getString("BusinessRule.C3_Pricing.currencyCustomerTypeCacheExpiry");
        log.debug("**** BusinessRule.C3_Pricing.currencyCustomerTypeCacheExpiry is [" + strCacheExpiry + "]");

        log.debug("**** BusinessRule.C3_Pricing.currencyCustomerTypeCacheExpiry is [" + strCacheExpiry + "]");
		if (strCacheExpiry != null) {
			try {
				// The preference is in minutes and is converted to milliseconds: "45" gives 45 *
				// 60 * 1000 = 2,700,000. Zero and negative values pass through as they are; values
				// above Long.MAX_VALUE / 60000 overflow silently.
				lCurrencyVerticalCacheExpiry = new Long(Long.parseLong(strCacheExpiry.trim()) * 60 * 1000);
               	log.debug("**** BusinessRule.C3_Pricing.currencyCustomerTypeCacheExpiry value is [" + lCurrencyVerticalCacheExpiry + "]");

			} catch (java.lang.NumberFormatException nfe) {
            	nfe.printStackTrace();
               	// Non-numeric text falls back to CACHE_EXPIRY, 30 * 60 * 1000 = 1,800,000 ms.
               	lCurrencyVerticalCacheExpiry = new Long(CACHE_EXPIRY);
               	log.debug("**** BusinessRule.C3_Pricing.currencyCustomerTypeCacheExpiry EXCEPTION reading, using default value [" +
               	           lCurrencyVerticalCacheExpiry + "]");
			}
		} else {
           	lCurrencyVerticalCacheExpiry = new Long(CACHE_EXPIRY);
           	log.debug("**** BusinessRule.C3_Pricing.currencyCustomerTypeCacheExpiry is NOT set, using default value [" +
           	           lCurrencyVerticalCacheExpiry + "]");
		}

		return lCurrencyVerticalCacheExpiry.longValue();
	}


	/**
	 * add the storeFront to the key List (values already existing wont be re-added)
	 *
	 * on UI refresh the associated data is stored/updated, these values (pricecurrencyVertical) need
	 * to be removed from cache, and they are removed via buildCacheKey related to the specified
	 * storefrontId, and we need to maintain this list of ID's for clearing
	 */
	protected static synchronized void addtoStoreFrontList(Long storeFront) {

		// HashMap accepts a null key, so entries cached with a null storefront are recorded too
		// and are covered when all storefronts are expired. Entries are only ever added, never
		// removed.
		if (!storeFrontList.containsKey(storeFront)) {
			//storeFrontId not found, add it
			storeFrontList.put(storeFront, storeFront);
		}
	}

	/**
	 * expire the cache for the provided storefrontid
	 *
	 * @param storeFront - StoreFrontId's currency/vertical cache to be expired.
	 *                     NULL => the partner's cache entries for ALL known StoreFrontId's are expired
	 */
	protected static void expireCurrencyVerticalCache(Long partnerKey, Long storeFront) {

		GlobalCache cache = GlobalCacheManager.getGlobalCache();

		// Any failure while expiring is printed and swallowed, so callers never see an exception
		// from a reset.
		try {

			// A given storefront removes exactly one entry; a null storefront removes this
			// partner's entry for every storefront recorded in storeFrontList since class load,
			// including the null one. Other partners' entries stay.
			if (storeFront != null) {
				String key = buildCacheKey(partnerKey, storeFront);
				if (cache.contains(key)) {
					cache.remove(key);
	            	log.debug("**** cached pricingAPIHelper <<<Expired>>> for [" + key + "]");
				}

			} else {

				//iterate through the storefrontList keySet and remove all cached values
				Iterator it;
				synchronized (APIPriceListAttribute.class) {
					it = new HashSet(storeFrontList.keySet()).iterator();
				}

				while(it.hasNext()) {
					String key = buildCacheKey(partnerKey, (Long)it.next());
					if (cache.contains(key)) {
						cache.remove(key);
		            	log.debug("**** cached pricingAPIHelper <<<Expired>>> for [" + key + "]");
					}
				}
			}
		} catch (Exception e) { e.printStackTrace(); }
	}

// -- [END] Currency and Vertical List Cache handling --

    public static void main(String[] args) throws Exception {

System.out.println("Currency :" + getCurrency(new Long("1")));
System.out.println("Currency Key:" + getCurrencyKey(getCurrency(new Long("1"))));
System.out.println("Vertical Market :" + getVerticalMarket(new Long("1")));
System.out.println("Vertical Market Key:" + getVerticalMarketKey(getVerticalMarket(new Long("1"))));

		Vector v = getValidCurrencies(new Long("2"));
		for (int i=0;i<v.size();i++) {
System.out.println("Valid currency for partner 2:" + v.elementAt(i));
		}

		v = getValidVerticalMarkets(new Long("2"));
		for (int i=0;i<v.size();i++) {
System.out.println("Valid vertical markets for partner 2:" + v.elementAt(i));
		}
    }
}
