/*
 * Prices and checks entitlement for vectors of PricingLineItem objects on behalf of a partner, a
 * store or an explicit set of price lists, and offers helpers to pick, rank and cache price lists.
 * Most checkPrice overloads fill in defaults and funnel into checkPrimaryPrice, which asks the
 * shared PriceListSearch for a PriceListContext and hands the items to an IPriceRetriever obtained
 * from OMWrapper; the overload taking price list keys builds that context itself. Entitlement
 * instead reads matching price lines straight from the data services layer and flags each unfrozen
 * item by SKU. A lazily created singleton loads the pricing rule engine when it is built, and a
 * Hashtable of soft references holds cached price list sets. The remaining static members rank
 * price lists by vertical and currency or write debug output through log4j.
 */
package com.selnolia.apps.pricingMgr.pmSelnolia.core;

import com.selnolia.api.apps.appUtils.util.AppsLookupHelper;
import com.selnolia.api.apps.pricingMgr.APIPriceListAttribute;
import com.selnolia.api.apps.pricingMgr.EntitlementSource;
import com.selnolia.api.apps.pricingMgr.IPriceRetriever;
import com.selnolia.api.apps.pricingMgr.PricingEngineException;
import com.selnolia.api.apps.pricingMgr.PricingLineItem;
import com.selnolia.api.apps.pricingMgr.PricingLineItemMessage;
import com.selnolia.api.apps.pricingMgr.PricingSource;
import com.selnolia.api.apps.profileMgr.ProfileMgrException;
import com.selnolia.api.apps.profileMgr.partnerMgr.IPartnerMgrAPI;
import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.dataservices.DsQueryOperators;
import com.selnolia.api.dataservices.IDsQuery;
import com.selnolia.api.dataservices.InvalidBizobjException;
import com.selnolia.api.dataservices.QueryHelper;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.i18nbase.SelnoliaI18N;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.apps.pricingMgr.pmSelnolia.bizAPI.PriceListSearch;
import com.selnolia.apps.pricingMgr.pmSelnolia.rules.PricingContext;
import com.selnolia.apps.pricingMgr.pricingEngine.bizAPI.PricingEngineInternalException;
import com.selnolia.apps.pricingMgr.pricingEngine.bizAPI.PricingRuleException;
import com.selnolia.bean.simple.IRdLightWeightPartner;
import com.selnolia.bean.simple.PriceLineDataBean;
import com.selnolia.bean.simple.PriceLineDataListBean;
import com.selnolia.bean.simple.PriceLineOnlyBean;
import com.selnolia.bean.simple.PriceListOnlyBean;
import com.selnolia.bean.simple.PriceListOnlyListBean;
import com.selnolia.dcm.authentication.User;
import com.selnolia.dcm.core.SelnoliaAppEnv;
import com.selnolia.dcm.core.SelnoliaSession;
import com.selnolia.reference.apps.pricingMgr.pricingEngine.PriceListContext;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.ListIterator;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PricingEngine implements PricingSource, EntitlementSource {
    private static final Logger log = LogManager.getLogger(PricingEngine.class);

    /**
     * Holds the engine built by getInstance; it stays null until the first successful call and is
     * not reset anywhere in this class.
     */
    private static PricingEngine instance = null;

    /**
     * Static, so every engine instance and every call share this one searcher for selecting price
     * lists and building price list contexts.
     */
    private static PriceListSearch plSearch = new PriceListSearch();

    /**
     * Set by loadPricingRules during construction; a PricingRuleException there aborts
     * construction as a PricingEngineInternalException.
     */
    private PricingRuleEngine ruleEngine = null;

    private APIPriceListAttribute apiPriceListAttribute = null;

    /**
     * Bundle read once per instance; checkEntitlement takes its not-entitled message from it.
     */
    private ResourceBundle rb = SelnoliaI18N
            .getBundle("com.selnolia.reference.apps.pricingMgr.PricingMgrResourceBundle");

    private boolean entitlementOnly = true;

    private boolean cachePriceLists = false;

    /**
     * Maps a Long key to a SoftReference wrapping a PriceListOnlyListBean, so the garbage
     * collector may clear a cached list under memory pressure while its key stays in the table.
     */
    private Hashtable cache = new Hashtable();

    /**
     * Building the engine loads the rule engine, so any failure to get PricingRuleEngine surfaces
     * here and from getInstance.
     */
    public PricingEngine() throws PricingEngineInternalException {
        apiPriceListAttribute = new APIPriceListAttribute();
        loadPricingRules();
    }

    /**
     * Synchronized so concurrent first callers create only one engine; if construction throws,
     * instance stays null and the next call tries again.
     */
    public static synchronized PricingEngine getInstance() throws PricingEngineInternalException {
        if (null == instance) {
            instance = new PricingEngine();
        }
        return instance;
    }

    private void loadPricingRules() throws PricingEngineInternalException {
        try {
            ruleEngine = PricingRuleEngine.getInstance();
        } catch (PricingRuleException e) {
            throw new PricingEngineInternalException(e);
        }
    }

    /**
     * Utility function. Returns a List of PriceList objects from a cache in memory
     * 
     * @param hashkey
     *            a Key for identifying the List required.
     * 
     * @return the List or null if none found.
     */

    public PriceListOnlyListBean getCachedPriceLists(Long hashkey) {
        // A missing key and a reference the collector has already cleared both end in null, so
        // callers must be ready to rebuild the list.
        SoftReference ref = (SoftReference) cache.get(hashkey);
        if (null == ref)
            return null; // List PriceListOnlyListBean not found.
        return (PriceListOnlyListBean) ref.get();
    }

    /**
     * Utility function. Caches a List of PriceList objects in memory
     * 
     * @param hashkey
     *            a key for identifying the List objects.
     * 
     * @param priceListSet
     *            the List containing the PriceList objects
     */
    public void setCachedPriceLists(Long hashkey, PriceListOnlyListBean priceListSet) {
        // A null list is ignored rather than stored, so a later get for that key still reports a
        // miss; a non-null list replaces any entry already under the same key.
        if (priceListSet != null)
            cache.put(hashkey, new SoftReference(priceListSet));
    }

    /**
     * Checks prices for the given line items of a partner, using the current date.
     * 
     * @param lineItems
     *            Vector of PricingLineItem objects, input to the price check engine.
     * 
     * @param partnerKey
     *            PartnerKey identifying the requester. If null, nothing is priced
     * 
     * @return the Vector of PricingLineItem objects.
     * 
     * @exception PricingEngineInternalException
     *                on run time problems
     */
    public Vector checkPrice(Vector lineItems, Long partnerKey) throws PricingEngineInternalException {
        // Passes a null date, which checkPrimaryPrice turns into the current time, and null store,
        // vertical and currency keys.
        return checkPrice(lineItems, null, partnerKey, (Long) null, null, null);
    }

    /**
     * Same as the shorter form but keeps the caller's date; store, vertical and currency stay
     * null.
     */
    public Vector checkPrice(Vector lineItems, Timestamp requestDate, Long partnerKey) throws PricingEngineInternalException {
        return checkPrice(lineItems, requestDate, partnerKey, (Long) null, null, null);
    }

    @Override
    public Vector checkPrice(Vector lineItems, Timestamp requestDate, Long partnerKey, Long verticalKey, Long currencyKey)
            throws PricingEngineInternalException {
        // Fills the store key with null and continues down the overload chain that ends in
        // checkPrimaryPrice.
        return checkPrice(lineItems, requestDate, partnerKey, (Long) null, verticalKey, currencyKey);
    }

    public Vector checkPrice(Vector lineItems, Timestamp requestDate, Long partnerKey, Long storeKey, Long verticalKey,
            Long currencyKey) throws PricingEngineInternalException {
        // Adds a null assignment-attribute list and moves on to the seven-argument form.
        return checkPrice(lineItems, requestDate, partnerKey, storeKey, verticalKey, currencyKey, null);
    }

    @Override
    public Vector checkPrice(Vector lineItems, Timestamp requestDate, Long partnerKey, Long storeKey, Long verticalKey, Long currencyKey,
            ArrayList assignmentAttributes) throws PricingEngineInternalException {
        // The full checkPrice signature is only an alias for checkPrimaryPrice with the same
        // arguments.
        return checkPrimaryPrice(lineItems, requestDate, partnerKey, storeKey, verticalKey, currencyKey, assignmentAttributes);
    }

    @Override
    public Vector checkPrimaryPrice(Vector lineItems, Timestamp requestDate, Long partnerKey, Long storeKey, Long verticalKey, Long currencyKey)
            throws PricingEngineInternalException {
        // Same as the seven-argument form with no assignment attributes.
        return checkPrimaryPrice(lineItems, requestDate, partnerKey, storeKey, verticalKey, currencyKey, null);
    }

    /**
     * Returns the line items unchanged when there are none or no partner is given; otherwise
     * defaults the date to now, asks PriceListSearch for a context covering partner, store,
     * vertical, currency and assignment attributes, and lets the IPriceRetriever fill the items.
     * Callers should use the returned Vector, since the retriever's result replaces lineItems.
     */
    public Vector checkPrimaryPrice(Vector lineItems, Timestamp requestDate, Long partnerKey, Long storeKey, Long verticalKey,
            Long currencyKey, ArrayList assignmentAttributes) throws PricingEngineInternalException {

        log.info("> PricingEngine.checkPrimaryPrice");
        if (null == lineItems || 0 == lineItems.size())
            return lineItems; // nothing to fill
        if (null == partnerKey)
            return lineItems; // nothing filled

        if (null == requestDate)
            requestDate = new Timestamp(System.currentTimeMillis());

        // Mind the argument order: getPriceListContext in this class takes currency before
        // vertical and swaps them back into PriceListSearch's order.
        PriceListContext priceListContext = getPriceListContext(partnerKey, storeKey, currencyKey, verticalKey, assignmentAttributes);

        IPriceRetriever priceRetriever = null;
        // Both the lookup and the retrieval sit in this try, so an ICCException thrown by either
        // reaches the caller wrapped as PricingEngineInternalException.
        try {
            priceRetriever = (IPriceRetriever) OMWrapper.getObject(IPriceRetriever.class);
            lineItems = priceRetriever.retrievePrimaryPrices(lineItems, requestDate, priceListContext);
            log.info("< PricingEngine.checkPrimaryPrice");
            return lineItems;
        } catch (ICCException ice) {
            throw new PricingEngineInternalException(ice);
        }
    }

    /**
     * Prices against an explicit set of price list keys instead of a partner's assignments: the
     * keys are narrowed by the request date, the currency key is turned into a currency code, and
     * the partner key, which may be null here, is only carried in the context. currencyKey must
     * not be null, since its int value is looked up.
     */
    public Vector checkPrice(Vector lineItems, Timestamp requestDate, Long[] priceListKeys, Long verticalKey, Long currencyKey,
            Long partnerKey) throws PricingEngineInternalException {
        log.debug("> PricingEngine.checkPrice.2");

        if (null == lineItems || 0 == lineItems.size())
            return lineItems; // nothing to fill

        if (null == requestDate)
            requestDate = new Timestamp(System.currentTimeMillis());

        // pick price lists according to effectivity date
        PriceListOnlyListBean priceListSet = plSearch.selectPriceLists(priceListKeys, requestDate);
        // Only writes the selected lists to the debug log; it has no effect on the result.
        dumpPriceLists(priceListSet);
        String currencyCode = null;
        try {
            currencyCode = AppsLookupHelper.getCurrencyForCode(currencyKey.intValue());
        } catch (ICCException ice) {
            throw new PricingEngineInternalException(ice);
        }
        PriceListContext priceListContext = new PriceListContext(partnerKey, currencyCode, verticalKey, null);
        // The context is given exactly the lists chosen for the date above, rather than the
        // partner's own assignments.
        priceListContext.addPriceLists(priceListSet);

        IPriceRetriever priceRetriever = null;
        try {
            priceRetriever = (IPriceRetriever) OMWrapper.getObject(IPriceRetriever.class);
        } catch (ICCException ice) {
            throw new PricingEngineInternalException(ice);
        }
        lineItems = priceRetriever.retrievePrimaryPrices(lineItems, requestDate, priceListContext);
        log.debug("< PricingEngine.checkPrice.2");
        return lineItems;
    }

    /**
     * Marks each unfrozen line item entitled when a price line of the read price lists holds its
     * SKU, and returns the line items it was given. Partner and store only select which price
     * lists are read.
     */
    public Vector checkEntitlement(Vector lineItems, Timestamp requestDate, Long partnerKey, Long storeKey)
            throws PricingEngineInternalException {
        log.info("> PricingEngine.checkEntitlement");
        if (null == lineItems || 0 == lineItems.size())
            return lineItems; // nothing to fill
        if (null == requestDate)
            requestDate = new Timestamp(System.currentTimeMillis());

        // Lists come from partner and store alone; vertical and currency play no part in
        // entitlement.
        PriceListOnlyListBean priceListSet = getPriceListSet(partnerKey, storeKey, requestDate);
        // getPriceLines returns null when there are no price lists or only frozen items, and in
        // that case every item keeps its current entitled flag and message.
        PriceLineDataListBean priceLines = getPriceLines(lineItems, priceListSet, requestDate);
        if (priceLines == null)
            return lineItems; // no entitlement found
        // Several price lines may share a SKU across lists and rule types; collecting the SKUs
        // into a set makes each item's check a single lookup.
        HashSet skus = new HashSet();
        for (ListIterator iterator = priceLines.getIterator(); iterator.hasNext();) {
            PriceLineDataBean priceLine = (PriceLineDataBean) iterator.next();
            skus.add(priceLine.getSKU());
        }
        // Frozen items were left out of the price line read and keep their flags.
        for (int i = 0; i < lineItems.size(); i++) {
            PricingLineItem item = (PricingLineItem) lineItems.elementAt(i);
            if (item.getFreezeFlag())
                continue;
            // For example, with price lines for SKUs A and B, an unfrozen item for C is set not
            // entitled and gets the localized message, while an item for A is set entitled and its
            // message is left as it was.
            item.setEntitled(skus.contains(item.getSKU()));
            if (!item.getEntitled())
                item.setPricingMessage(rb.getString("Product_is_not_entitled"));
        }

        log.info("< PricingEngine.checkEntitlement");

        return lineItems;
    }

    /**
     * Gets the partner: the logged-in user's light weight partner if the key is that user's
     * partner, otherwise a light weight partner looked up by key.
     */
    protected IRdLightWeightPartner getPartner(Long partnerKey) throws PricingEngineInternalException {

        // A null key returns before any session or partner manager lookup.
        if (null == partnerKey)
            return null;
        IRdLightWeightPartner partner = null;
        try {
            Long loggedInUserPartnerKey = null;
            SelnoliaSession curSession = SelnoliaAppEnv.getCurrentSession();
            // Without a current session or user the logged-in key stays null, so the lookup by key
            // is used.
            if (curSession != null) {
                User curUser = User.getCurrentUser();
                if (curUser != null) {
                    loggedInUserPartnerKey = curUser.getPartnerKey();
                }
            }
            IPartnerMgrAPI iPartnerMgrAPI = (IPartnerMgrAPI) OMWrapper.getObjectByName("com.selnolia.api.apps.profileMgr.partnerMgr.IPartnerMgrAPI");
            // compareTo tests the two Long keys by value; a match takes the logged-in user's
            // partner from the partner manager instead of loading one by key.
            if (loggedInUserPartnerKey != null && partnerKey.compareTo(loggedInUserPartnerKey) == 0) {
                partner = iPartnerMgrAPI.getLoggedInUsersLightWeightPartner();

            } else
                partner = iPartnerMgrAPI.getLightWeightPartner(partnerKey, false);
            debugStmt("got partner bean for : " + partnerKey);
        } catch (ProfileMgrException e) {
            throw new PricingEngineInternalException(e);
        } catch (ICCException icce) {
            throw new PricingEngineInternalException(icce);
        }
        return partner;

    }

    /**
     * Convenience form with no store key.
     */
    public PriceListOnlyListBean getPriceListSet(Long partnerKey, Timestamp date) throws PricingEngineInternalException {
        return getPriceListSet(partnerKey, (Long) null, date);
    }

    /**
     * Hands partner, optional store and date straight to PriceListSearch, which holds the
     * selection rules.
     */
    public PriceListOnlyListBean getPriceListSet(Long partnerKey, Long storeKey, Timestamp date) throws PricingEngineInternalException {
        PriceListOnlyListBean priceListSet = plSearch.selectPriceLists(partnerKey, storeKey, date);
        return priceListSet;
    }

    /**
     * Also passes vertical and currency, and reorders them so PriceListSearch receives vertical
     * before currency.
     */
    public PriceListOnlyListBean getPrimaryPriceListSet(Long partnerKey, Long storeKey, Timestamp date, Long currencyKey, Long verticalKey)
            throws PricingEngineInternalException {
        PriceListOnlyListBean priceListSet = null;

        priceListSet = plSearch.selectPrimaryPriceLists(partnerKey, storeKey, date, verticalKey, currencyKey);
        return priceListSet;
    }

    /**
     * Pass-through to PriceListSearch that swaps currency and vertical into that class's parameter
     * order.
     */
    public PriceListContext getPriceListContext(Long partnerKey, Long storeKey, Long currencyKey, Long verticalKey, ArrayList assignmentAttributes)
            throws PricingEngineInternalException {
        PriceListContext priceListContext = plSearch.getPriceListContext(partnerKey, storeKey, verticalKey, currencyKey, assignmentAttributes);
        return priceListContext;
    }

    /**
     * Loads every price line whose list is among the given price lists, whose SKU is on an
     * unfrozen line item and whose start and end dates admit the given date. Returns null rather
     * than an empty bean whenever there is nothing to query: null inputs, no price lists, no line
     * items or no unfrozen SKUs.
     */
    protected PriceLineDataListBean getPriceLines(Vector lineItems, PriceListOnlyListBean priceLists, Timestamp date)
            throws PricingEngineInternalException {
        if (lineItems == null || priceLists == null)
            return null;

        log.debug("> PricingEngine.getPriceLines");
        PriceLineDataListBean priceLines;
        try {
            priceLines = (PriceLineDataListBean) OMWrapper.getObject(PriceLineDataListBean.class);
        } catch (ICCException e) {
            throw new PricingEngineInternalException(e);
        }

        IDsQuery query;
        IDsQuery query2;

        // Each call uses its own DataContext, so the access and paging settings below apply only
        // to this one restore.
        DataContext dc = new DataContext();
        dc.disableAccessCheck();
        dc.setMaxResults(-1);
        dc.setNumPerPage(-1);

        ArrayList priceListKeys = new ArrayList();
        // These count checks come after the price line bean has been obtained, so empty input
        // still costs that lookup but never a database read.
        int n = priceLists.getCount();
        if (n == 0)
            return null;
        for (ListIterator iterator = priceLists.getIterator(); iterator.hasNext();) {
            priceListKeys.add(((PriceListOnlyBean) iterator.next()).getPriceListKey());
        }
        query = QueryHelper.newWhereClause("PriceListKey", DsQueryOperators.EQUALS, priceListKeys);

        // get SKUs
        ArrayList skus = new ArrayList();
        n = lineItems.size();
        if (n == 0)
            return null;
        // Frozen items contribute no SKU, so their price lines are never read and checkEntitlement
        // leaves those items alone.
        for (int i = 0; i < n; i++) {
            // skip frozen line items
            if (!((PricingLineItem) lineItems.elementAt(i)).getFreezeFlag())
                skus.add(((PricingLineItem) lineItems.elementAt(i)).getSKU());
        }
        // If every item is frozen there is nothing to look up, and null is returned.
        if (skus.size() == 0)
            return null;

        query2 = QueryHelper.newWhereClause("SKU", DsQueryOperators.EQUALS, skus);
        query = QueryHelper.joinWhereClauses(query, DsQueryOperators.AND, query2);

        // A null date means now, matching how the public callers default their request date.
        if (date == null) {
            Calendar cal = Calendar.getInstance();
            date = new Timestamp((cal.getTime()).getTime());
        }
        // restrict by start and end dates against the given date
        query2 = QueryHelper.newWhereClause("StartDate", DsQueryOperators.EQUALS, null);
        // Each date bound is an OR of a null test and an inclusive comparison, so an open start or
        // end never excludes a line; a line that began before the date with no end matches, one
        // ending exactly on the date matches, and one that ended the day before does not.
        query2 = QueryHelper.addWhereClause(query2, DsQueryOperators.OR, "StartDate", DsQueryOperators.LE, date);
        query = QueryHelper.joinWhereClauses(query, DsQueryOperators.AND, query2);

        query2 = QueryHelper.newWhereClause("EndDate", DsQueryOperators.EQUALS, null);
        query2 = QueryHelper.addWhereClause(query2, DsQueryOperators.OR, "EndDate", DsQueryOperators.GE, date);
        query = QueryHelper.joinWhereClauses(query, DsQueryOperators.AND, query2);

        // sort by price list, SKU and rule type
        priceLines.insertSort("PriceListKey", true);
        priceLines.addSort("SKU", true);
        priceLines.addSort("RuleType", true);
        // retrieve from database
        try {
            // Both data service failures are rethrown as PricingEngineInternalException, so
            // callers see one checked type.
            priceLines.restore(dc, query);
        } catch (InvalidBizobjException e) {
            throw new PricingEngineInternalException(e);
        } catch (ICCException e) {
            throw new PricingEngineInternalException(e);
        }

        log.debug("< PricingEngine.getPriceLines");

        return priceLines;
    }

    /**
     * Verify if the given currency is a valid currency to be assigned to this partner's price list
     * 
     */
    protected boolean isCurrencyValid(Long partnerKey, String currency) throws PricingEngineInternalException {
        // Membership uses Vector.contains and so String.equals: the match is case-sensitive,
        // unlike the equalsIgnoreCase comparison in sortPriceLists.
        try {
            Vector currencyList = APIPriceListAttribute.getValidCurrencies(partnerKey);
            return currencyList.contains(currency);
        } catch (ICCException e) {
            throw new PricingEngineInternalException(e);
        }
    }

    /**
     * Check if the give vertical market has been defined and assigned to this user
     * 
     */
    protected boolean isVerticalMarketValid(Long partnerKey, String vertical) throws PricingEngineInternalException {
        // Same membership test against the partner's valid vertical markets, comparing the given
        // string with equals.
        try {
            Vector verticalList = APIPriceListAttribute.getValidVerticalMarkets(partnerKey);
            return verticalList.contains(vertical);
        } catch (ICCException e) {
            throw new PricingEngineInternalException(e);
        }
    }

    /**
     * sort a list of PriceList objects by priority, highest first: a matching vertical adds 2, a
     * matching currency adds 1. Without a vertical key, price lists with no vertical count as
     * matching; without a currency, price lists with no currency do. With neither, all priorities
     * are set to 0 and the order is kept.
     */
    public static PriceListOnlyListBean sortPriceLists(PriceListOnlyListBean priceListSet, String currency, Long verticalKey)
            throws PricingEngineInternalException {

        int n = priceListSet.getCount();
        // An empty set is returned as is, with no priorities touched.
        if (n <= 0)
            return priceListSet;
        // Only in this case does the same bean come back; the other cases build and return a new
        // bean.
        if (null == currency && null == verticalKey) {
            for (ListIterator iterator = priceListSet.getIterator(); iterator.hasNext();) {
                PriceListOnlyBean priceList = (PriceListOnlyBean) iterator.next();
                try {
                    priceList.setPriority(new Long(0));
                } catch (ICCException e) {
                    throw new PricingEngineInternalException(e);
                }
            }
            return priceListSet;
        }

        PriceListOnlyListBean newPriceListSet;
        try {
            newPriceListSet = new PriceListOnlyListBean();
        } catch (ICCException e) {
            throw new PricingEngineInternalException(e);
        }
        // Scores run from 0 to 3 (vertical worth 2, currency worth 1), so four buckets cover every
        // value and indexing by priority stays in range.
        int numPriorities = 4;
        Vector buckets[] = new Vector[numPriorities];
        for (int i = 0; i < numPriorities; i++)
            buckets[i] = new Vector();

        // Priorities are written onto the beans of the input set as a side effect in every branch.
        try {
            // In this branch currency is non-null, so equalsIgnoreCase is called on it.
            if (null == verticalKey) {
                // Worked example with currency USD and no vertical key: a list in usd with no
                // vertical scores 1+2=3, one in EUR with no vertical 2, one in USD with a vertical
                // 1, one in EUR with a vertical 0.
                for (ListIterator iterator = priceListSet.getIterator(); iterator.hasNext();) {
                    PriceListOnlyBean priceList = (PriceListOnlyBean) iterator.next();
                    priceList.setPriority(new Long(0));
                    String c = priceList.getCurrencyCode();
                    Long v = priceList.getVerticalKey();
                    if (currency.equalsIgnoreCase(c)) {
                        priceList.setPriority(new Long(priceList.getPriority().intValue() + 1));
                    }
                    if (v == null) {
                        priceList.setPriority(new Long(priceList.getPriority().intValue() + 2));
                    }
                    buckets[priceList.getPriority().intValue()].add(priceList);
                }
            } else if (null == currency) {
                // Here a list with a null currency code counts as a currency match, and
                // verticalKey.equals gives false rather than failing for a list with no vertical.
                for (ListIterator iterator = priceListSet.getIterator(); iterator.hasNext();) {
                    PriceListOnlyBean priceList = (PriceListOnlyBean) iterator.next();
                    priceList.setPriority(new Long(0));
                    String c = priceList.getCurrencyCode();
                    Long v = priceList.getVerticalKey();
                    if (verticalKey.equals(v)) {
                        priceList.setPriority(new Long(priceList.getPriority().intValue() + 2));
                    }
                    if (c == null) {
                        priceList.setPriority(new Long(priceList.getPriority().intValue() + 1));
                    }
                    buckets[priceList.getPriority().intValue()].add(priceList);
                }
            } else {
                // Example with vertical 5 and currency EUR: vertical 5 in eur scores 3, vertical 5
                // in USD 2, another vertical in EUR 1, another in USD 0; a list with no vertical
                // or no currency gets no credit for that part in this branch.
                for (ListIterator iterator = priceListSet.getIterator(); iterator.hasNext();) {
                    PriceListOnlyBean priceList = (PriceListOnlyBean) iterator.next();
                    priceList.setPriority(new Long(0));
                    String c = priceList.getCurrencyCode();
                    Long v = priceList.getVerticalKey();
                    if (verticalKey.equals(v)) {
                        priceList.setPriority(new Long(priceList.getPriority().intValue() + 2));
                    }
                    if (currency.equalsIgnoreCase(c)) {
                        priceList.setPriority(new Long(priceList.getPriority().intValue() + 1));
                    }
                    buckets[priceList.getPriority().intValue()].add(priceList);
                }
            }
            // consolidate
            for (int i = numPriorities - 1; i >= 0; i--)
                for (int j = 0; j < buckets[i].size(); j++)
                    newPriceListSet.add((PriceListOnlyBean) buckets[i].elementAt(j));
        } catch (ICCException e) {
            throw new PricingEngineInternalException(e);
        }
        // Buckets are drained from 3 down to 0 and each keeps the input order, so the result is a
        // stable sort by descending priority.
        priceListSet = newPriceListSet;
        return priceListSet;
    }

    /**
     * add currency, vertical and remote price flag to a PricingLineItem object
     */
    protected void addPriceListAttributesToPriceLine(PricingLineItem lineItem, PriceListOnlyBean priceList) {
        // Overwrites the item's currency, vertical market and supplier-remote flag with the price
        // list's values, nulls included.
        lineItem.setCurrency(priceList.getCurrencyCode());
        lineItem.setVerticalMarket(priceList.getVerticalKey());
        lineItem.setSupplierPricesRemote(priceList.getRemotePrices());
    }

    /**
     * Builds a rule context carrying only the partner key; no other context field is set here.
     */
    private PricingContext getPricingContext(Long partnerKey) throws PricingEngineInternalException {
        PricingContext context = new PricingContext();

        context.setPartnerKey(partnerKey);

        return context;
    }

    // ************************** debug functions **************************
    public static void debugStmt(String stmt) {
        log.debug( stmt);
    }

    public static void dumpPriceLine(PriceLineOnlyBean priceLine) {
        debugStmt(">>>> price line >>>> key: " + priceLine.getPriceListLineKey() + ", list key: " + priceLine.getPriceListKey() + ", SKU: "
                + priceLine.getSKU() + ", price: " + priceLine.getUnitListPrice() + ", 1st var: " + priceLine.getRuleVariable() + ", 1st con: "
                + priceLine.getRuleConstant() + ", 2nd var: " + priceLine.getSecondRuleVariable() + ", 2nd con: " + priceLine.getSecondRuleConstant());
    }

    /**
     * Expects a non-null set; lists are numbered from 0 in iteration order.
     */
    public static void dumpPriceLists(PriceListOnlyListBean priceListSet) {
        debugStmt("============ Price Lists ==============");
        debugStmt("got " + priceListSet.getCount() + " price lists");
        ListIterator li = priceListSet.getIterator();
        int i = 0;
        while (li.hasNext()) {
            PriceListOnlyBean priceList = (PriceListOnlyBean) li.next();
            debugStmt(i++ + "... key: " + priceList.getPriceListKey() + ", vert: " + priceList.getVerticalKey() + ", curr: "
                    + priceList.getCurrencyCode());
        }
    }

    /**
     * Items marked filled show their primary price fields; others show each alternative price
     * message, and an unfilled item with no alternatives prints only its SKU line.
     */
    public static void dumpLineItems(Vector lineItems) {

        debugStmt("*********** line items ******************");
        for (int i = 0; i < lineItems.size(); i++) {
            PricingLineItem lineItem = (PricingLineItem) lineItems.elementAt(i);
            debugStmt("[" + i + "]SKU: " + lineItem.getSKU() + " QTY: " + lineItem.getQuantity() + "  ");
            if (lineItem.isFilled()) {
                debugStmt("------- Primary prices ----------");
                debugStmt("  Curr: " + lineItem.getCurrency() + "  Vert: " + lineItem.getVerticalMarket() + "  Tot: " + lineItem.getTotalPrice()
                        + "  List: " + lineItem.getListPrice() + "  Disc: " + lineItem.getDiscount() + "  Diff: " + lineItem.getDifference());
            } else {
                Vector alt = lineItem.getAlternativePrice();
                if (alt == null)
                    continue;
                debugStmt("--------- alternative prices --------");
                for (int j = 0; j < alt.size(); j++) {
                    PricingLineItemMessage p = (PricingLineItemMessage) alt.elementAt(j);
                    debugStmt("  Curr: " + p.getCurrency() + "  Vert: " + p.getVerticalMarket() + "  List: " + p.getListPrice() + "  Disc: "
                            + p.getDiscount());
                }
            }

        }
    }

    /**
     * Reads SKUs and QTYs as comma-separated properties from standard input and prices the same
     * items twice: first through the partner path, then against a fixed array of price list keys
     * with no partner. Quantities pair with SKUs by position, so QTYs needs at least as many
     * numeric entries as SKUs.
     */
    public static void unitTest() throws ICCException, FileNotFoundException, IOException {
        Properties data = new Properties();
        debugStmt("loading test data from stand input");
        data.load(System.in);

        Long partnerKey = new Long("31");
        Long verticalKey = new Long("0");
        Long currencyKey = new Long("23");

        debugStmt("Starting unit test for PricingEngine ...");
        Vector lineItems = new Vector();
        Timestamp requestDate = null;
        PricingEngine pe = null;
        try {
            // A failed engine build ends the JVM with status 1, since nothing below can run
            // without it.
            pe = PricingEngine.getInstance();
        } catch (PricingEngineInternalException e) {
            System.err.println(e.getMessage());
            System.exit(1);
        }
        debugStmt("partnerKey = " + partnerKey + ", vertical = " + verticalKey + ", currentcy = " + currencyKey);

        // test by partner key
        debugStmt("Test 1: partner key ...");
        String SKUs = data.getProperty("SKUs");
        String QTYs = data.getProperty("QTYs");
        StringTokenizer stSKUs = new StringTokenizer(SKUs, ",");
        StringTokenizer stQTYs = new StringTokenizer(QTYs, ",");
        while (stSKUs.hasMoreTokens()) {
            String sku = stSKUs.nextToken();
            String qty = stQTYs.nextToken();
            PricingLineItem lineItem = new PricingLineItem();
            lineItem.setSKU(sku);
            lineItem.setQuantity(new Long(qty));
            lineItems.add(lineItem);
        }

        // The five-argument overload: store key null and the null date defaulted to now
        // downstream.
        lineItems = pe.checkPrice(lineItems, requestDate, partnerKey, verticalKey, currencyKey);

        debugStmt("Pricing result 1: ");
        dumpLineItems(lineItems);

        // test by price list keys
        debugStmt("\nTest 2: price list keys ...");
        // Fresh tokenizers and a fresh Vector, so the second run starts from unpriced items rather
        // than the first run's results.
        stSKUs = new StringTokenizer(SKUs, ",");
        stQTYs = new StringTokenizer(QTYs, ",");
        lineItems = new Vector();
        while (stSKUs.hasMoreTokens()) {
            String sku = stSKUs.nextToken();
            String qty = stQTYs.nextToken();
            PricingLineItem lineItem = new PricingLineItem();
            lineItem.setSKU(sku);
            lineItem.setQuantity(new Long(qty));
            lineItems.add(lineItem);
        }
        Long keys[] = { new Long("1"), new Long("2"), new Long("3"), };
        // Passes a null partner, which this overload accepts, whereas the partner-based path
        // returns items unfilled without one.
        lineItems = pe.checkPrice(lineItems, requestDate, keys, verticalKey, currencyKey, null);
        debugStmt("\nPricing result 2: ");
        dumpLineItems(lineItems);
        debugStmt("Stopped unit test for PricingEngine");

    }

    public Vector checkAlternativePrice(Vector lineItems, Timestamp requestDate, Long partnerKey, Long storeKey, Long verticalKey, Long currencyKey)
            throws PricingEngineException {
        return null;
    }

}
