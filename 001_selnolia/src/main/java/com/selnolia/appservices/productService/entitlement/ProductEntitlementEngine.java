/*
 * Works out which products a partner may see, by turning the partner's entitlement assignments and
 * their items into a query filter that is ANDed with the requested product IDs. entitleProducts
 * and entitleProductIDs call getProductEntitlementQuery. That method gets a supplier-keyed map of
 * items from getProductEntitlementItems, which tries the context, then the shared cache, then the
 * database, where it loads assignments, loads their items and drops price-list items that are not
 * effective. The map is then turned into one clause per supplier through
 * getProductEntitlementClause, and the supplier clauses are ORed together. All queries run through
 * one static DataContext, and the instance-wide cache map is guarded by synchronized methods and
 * emptied once per calendar day by refreshProductEntitlement.
 */
package com.selnolia.appservices.productService.entitlement;

import com.selnolia.api.apps.appUtils.FormattingUtils;
import com.selnolia.api.appservices.productService.ProductCategoryCache;
import com.selnolia.api.appservices.productService.entitlement.IProductEntitlementContext;
import com.selnolia.api.appservices.productService.entitlement.IProductEntitlementEngine;
import com.selnolia.api.appservices.productService.entitlement.ProductEntitlement;
import com.selnolia.api.appservices.search.ConfigurationBroker;
import com.selnolia.api.appservices.search.SearchEventListener;
import com.selnolia.api.appservices.search.helper.FilePathConstructor;
import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.dataservices.DsQueryOperators;
import com.selnolia.api.dataservices.IDsQuery;
import com.selnolia.api.dataservices.QueryHelper;
import com.selnolia.api.exception.SelnoliaException;
import com.selnolia.api.globalcache.GlobalCache;
import com.selnolia.api.globalcache.GlobalCacheManager;
import com.selnolia.bean.simple.IDataPartnerProductEntitlementList;
import com.selnolia.bean.simple.IDataProductEntitlementItemList;
import com.selnolia.bean.simple.IDataProductList;
import com.selnolia.bean.simple.IRdPartnerProductEntitlement;
import com.selnolia.bean.simple.IRdProduct;
import com.selnolia.bean.simple.IRdProductEntitlementItem;
import com.selnolia.bean.simple.PartnerProductEntitlementListBean;
import com.selnolia.bean.simple.PriceListOnlyBean;
import com.selnolia.bean.simple.PriceListOnlyListBean;
import com.selnolia.bean.simple.ProductEntitlementItemListBean;
import com.selnolia.bean.simple.ProductListBean;
import com.selnolia.cacheservice.BaseCacheMap;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheManager;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Resolves which products a partner may see from entitlement assignments and their items.
 * Item maps, per partner, storefront filter and check day, are kept in an Ehcache-backed map that
 * is cleared on the first lookup of each calendar day.
 */
public class ProductEntitlementEngine implements IProductEntitlementEngine {
    /**
     * Name of the properties file the constructor resolves through FilePathConstructor; the
     * Ehcache CacheManager is built from it and ENTITLEMENT_CACHE_NAME is looked up inside.
     */
    public static final String ENTITLEMENT_CACHE_FILE_NAME = "UserCache.xml";
    public static final String ENTITLEMENT_CACHE_NAME = "ProductEntitlementCache";
    /**
     * Every key this class writes to the cache starts with this prefix: partner item maps, daily
     * refresh flags and related items. refreshProductEntitlement removes every key that starts
     * with it.
     */
    public static final String ENTITLEMENT_CACHE_PREFIX = "ProductEntitlement_";

    /**
     * Day-granular pattern (four-digit year, month, day), so any two times on the same calendar
     * day format to the same string and share cache keys and refresh flags.
     */
    public static final String DATE_FORMAT = "yyyyMMdd";

    /**
     * Runs under the class lock, so instances are built one at a time. Each instance builds its
     * own CacheManager from the config file, wraps the named cache in a BaseCacheMap, and
     * registers a listener for active-index-changed events, using the listener's class name as its
     * name.
     */
    public ProductEntitlementEngine() throws InstantiationException {
        synchronized (ProductEntitlementEngine.class) {
            String configFile =
                    FilePathConstructor.getPropertiesPath(ENTITLEMENT_CACHE_FILE_NAME);

            CacheManager mgr = new CacheManager(configFile);
            Cache cache = mgr.getCache(ENTITLEMENT_CACHE_NAME);
            myCache = new BaseCacheMap(cache);

            // Start time reported by getInitTime; refreshProductEntitlement resets it on every
            // refresh.
            initTime = new Date();

            SearchEventListener listener = new ListenerProductEntitlement(this);
            ConfigurationBroker.registerEventListner(SearchEventListener.SEARCH_EVENT_TYPE_ACTIVE_INDEX_CHANGED,
                                                     listener.getClass().getName(),
                                                     listener);
        }
    }

    private static final Logger log = LogManager.getLogger(ProductEntitlementEngine.class);

    /**
     * Global-cache key for the Date of the last initial refresh. Only
     * refreshProductEntitlement(true) writes it and getLastUpdateTime reads it.
     */
    private static final String PRODUCT_ENTITLEMENT_CHANGED_DATE =
        "GlobalCacheProductEntitlementChangedDate";

    /**
     * Returns the product beans among the requested IDs that pass the entitlement filter. A null
     * or empty ID list returns an empty list without a query. When getProductEntitlementQuery
     * returns null (no supplier has items), the result is also empty, so no products are entitled.
     * Example: IDs [A,B,C] with a filter that admits A and C gives the beans for A and C.
     */
    @Override
    public List entitleProducts(List aProductIDs,
                                IProductEntitlementContext aContext) throws SelnoliaException {
        List toReturn = new ArrayList();
        if (aProductIDs != null && aProductIDs.size() > 0) {
            IDataProductList prodList = new ProductListBean();
            IDsQuery dq =
                QueryHelper.newWhereClause("ProductID", DsQueryOperators.EQUALS,
                                           aProductIDs);
            // Null here means the partner has no usable entitlement items, and the query below is
            // skipped.
            IDsQuery dq1 = getProductEntitlementQuery(aContext);
            if (dq1 != null) {
                dq =
QueryHelper.joinWhereClauses(dq, DsQueryOperators.AND, dq1);
                prodList.restore(dc, dq);
                Iterator it = prodList.getIterator();
                while (it.hasNext()) {
                    toReturn.add(it.next());
                }
            }
        }

        return toReturn;
    }

    /**
     * Same filtering as entitleProducts, but only each product's ID is collected, cast through
     * IRdProduct.
     */
    @Override
    public List entitleProductIDs(List aProductIDs,
                                  IProductEntitlementContext aContext) throws SelnoliaException {
        List toReturn = new ArrayList();
        if (aProductIDs != null && aProductIDs.size() > 0) {
            IDataProductList prodList = new ProductListBean();
            IDsQuery dq =
                QueryHelper.newWhereClause("ProductID", DsQueryOperators.EQUALS,
                                           aProductIDs);
            IDsQuery dq1 = getProductEntitlementQuery(aContext);
            if (dq1 != null) {
                dq =
QueryHelper.joinWhereClauses(dq, DsQueryOperators.AND, dq1);
                prodList.restore(dc, dq);
                Iterator it = prodList.getIterator();
                while (it.hasNext()) {
                    IRdProduct prod = (IRdProduct)it.next();
                    toReturn.add(prod.getProductID());
                }
            }
        }
        return toReturn;
    }

    /**
     * The item map comes from getProductEntitlementItems, which also stores it on the context. The
     * clauses are evaluated at the context's check date, or now when that date is null.
     */
    @Override
    public IDsQuery
    getProductEntitlementQuery(IProductEntitlementContext aContext) throws SelnoliaException {
        Map items = getProductEntitlementItems(aContext);
        Timestamp checkDate = aContext.getCheckDate();
        if (checkDate == null) {
            checkDate = new Timestamp(System.currentTimeMillis());
        }
        if (log.isDebugEnabled()) {
            log.debug("getProductEntitledQuery for date = " + FormattingUtils.formatDate(checkDate));
        }
        return getProductEntitlementQuery(items, checkDate);
    }

    /**
     * Overload with the check date fixed to the current time.
     */
    public IDsQuery getProductEntitlementQuery(Map productEntitlementItems) throws SelnoliaException {
        return getProductEntitlementQuery(productEntitlementItems, new Timestamp(System.currentTimeMillis()));
    }

    /**
     * For each supplier's item list, which is in SequenceId order, items before the first
     * inclusion item are skipped. From the first inclusion on, each later inclusion is joined with
     * OR and each exclusion with AND onto the running clause, left to right. Example: [exclude X,
     * include A, exclude B, include C] drops X and joins A, then AND B, then OR C. A null or empty
     * map returns null.
     */
    @Override
    public IDsQuery
    getProductEntitlementQuery(Map productEntitlementItems, Timestamp checkDate) throws SelnoliaException {
        IDsQuery dq = null;
        if (checkDate == null) {
            checkDate = new Timestamp(System.currentTimeMillis());
        }
        if (productEntitlementItems != null && productEntitlementItems.size() > 0) {
            Iterator it = productEntitlementItems.values().iterator();
            while (it.hasNext()) {
                IDsQuery dq1 = null;
                List items = (List)it.next();
                // Once set this stays true for the rest of the supplier's list, so exclusions
                // after the first inclusion are kept.
                boolean gotInclusionTerm = false;
                int count = 0;
                for (int i = 0; i < items.size(); i++) {
                    IRdProductEntitlementItem ent = (IRdProductEntitlementItem)items.get(i);
                    if (ent.getInclusionFlag().equals(ProductEntitlement.PRODUCT_ENTITLEMENT_INCLUSION))
                        gotInclusionTerm = true;
                    if (gotInclusionTerm) {
                        if (count++ == 0) {
                            dq1 = getProductEntitlementClause(ent, checkDate);
                        } else if (ent.getInclusionFlag().equals(ProductEntitlement.PRODUCT_ENTITLEMENT_INCLUSION))
                            dq1 =
                            QueryHelper.joinWhereClauses(dq1, DsQueryOperators.OR,
                                                         getProductEntitlementClause(ent,
                                                                                     checkDate));
                        else
                            dq1 =
                            QueryHelper.joinWhereClauses(dq1, DsQueryOperators.AND,
                                                         getProductEntitlementClause(ent,
                                                                                     checkDate));
                    }
                }
                // Supplier clauses are joined with OR, so a product entitled through any one
                // supplier passes.
                if (dq == null)
                    dq = dq1;
                else
                    dq =
                        QueryHelper.joinWhereClauses(dq, DsQueryOperators.OR, dq1);
            }
        }
        return dq;
    }

    /**
     * Order of lookups: if today's refresh flag is absent, every prefixed cache entry is cleared
     * and the context's own items are ignored. Otherwise non-empty items already on the context
     * are returned. Next comes the shared cache under the partner, storefront and day key, and
     * last the database. Only non-empty maps count as hits, so a partner with no items queries the
     * database on every call even though the empty map is cached.
     */
    @Override
    public synchronized Map getProductEntitlementItems(IProductEntitlementContext aContext) throws SelnoliaException {
        Map toReturn = null;

        // Check the daily refresh flag to see if this is a
        // new day, in which case refresh the cache by forcing
        // invalidation
        String dailyRefreshFlag = getDailyRefreshFlag();
        // The flag is stored with itself as its value, so a match means today's refresh has
        // already run.
        String check = (String)myCache.get(dailyRefreshFlag);
        if (!dailyRefreshFlag.equals(check))
            refreshProductEntitlement(false);
        else {
            toReturn = aContext.getEntitlementItems();
            if (toReturn != null && toReturn.size() > 0)
                return toReturn;
        }
        toReturn = getCachedItems(aContext);
        if (toReturn != null && toReturn.size() > 0) {
            aContext.setEntitlementItems(toReturn);
            return toReturn;
        }
        toReturn = new HashMap();
        // Assignments grouped by supplier key; an empty map skips the item query and yields an
        // empty result.
        Map assignmentMap = getProductEntitlementAssignments(aContext);
        if (assignmentMap.size() > 0) {
            List keys = new ArrayList();
            Iterator assignments = assignmentMap.values().iterator();
            while (assignments.hasNext()) {
                List items = (List)assignments.next();
                for (int i = 0; i < items.size(); i++) {
                    IRdPartnerProductEntitlement assi =
                        (IRdPartnerProductEntitlement)items.get(i);
                    keys.add(assi.getProductEntitlementKey());
                }
            }
            // Now get all ProductEntitlementItems for these keys
            IDsQuery dq =
QueryHelper.newWhereClause("ProductEntitlementKey", DsQueryOperators.EQUALS, keys);
            // Items are loaded in ascending SequenceId order, and each supplier's list keeps that
            // order, which the inclusion and exclusion chaining in getProductEntitlementQuery
            // relies on.
            IDataProductEntitlementItemList beans =
                new ProductEntitlementItemListBean();
            beans.addSort("SequenceId", true);
            beans.restore(dc, dq);
            Iterator it = beans.getIterator();
            // Price-list items whose price list is not effective at the context's check date (now
            // if null) are dropped before grouping.
            List items =
                trimIneffectiveItemsBasedOnSourceType(it, aContext.getCheckDate());
            // For each supplier, items are collected assignment by assignment, in the assignments'
            // sorted order. Matched items are removed from the pool, and j-- keeps the next
            // element from being skipped. An item reached through two suppliers therefore goes to
            // whichever supplier this HashMap key iteration reaches first.
            it = assignmentMap.keySet().iterator();
            while (it.hasNext()) {
                Long supplier = (Long)it.next();
                List entitlementItems = new ArrayList();
                List entitlements = (List)assignmentMap.get(supplier);
                for (int i = 0; i < entitlements.size(); i++) {
                    Long key =
((IRdPartnerProductEntitlement)entitlements.get(i)).getProductEntitlementKey();
                    for (int j = 0; j < items.size(); j++) {
                        IRdProductEntitlementItem item =
                            (IRdProductEntitlementItem)items.get(j);
                        if (key.equals(item.getProductEntitlementKey())) {
                            entitlementItems.add(item);
                            items.remove(j--);
                        }
                    }
                }
                // Suppliers whose assignments have no surviving items are left out of the map, so
                // they add no clause.
                if (entitlementItems.size() > 0)
                    toReturn.put(supplier, entitlementItems);
            }
        }
        // Stored on both the context and the shared cache, even when the map is empty.
        aContext.setEntitlementItems(toReturn);
        setCachedItems(aContext, toReturn);

        return toReturn;
    }

    /**
     * Related items share the same cache and prefix, so a refresh clears them along with the item
     * maps.
     */
    public synchronized Object
    getProductEntitlementRelatedItem(String key) throws SelnoliaException {
        return myCache.get(ENTITLEMENT_CACHE_PREFIX + key);
    }

    public synchronized void
    putProductEntitlementRelatedItem(String key, Object obj) throws SelnoliaException {
        myCache.put(ENTITLEMENT_CACHE_PREFIX + key, obj);
    }

    /**
     * Get ProductEntitlementAssignments for the specified partnerkey, then
     * group by SupplierKey.
     */
    @Override
    public Map
    getProductEntitlementAssignments(IProductEntitlementContext aContext) throws SelnoliaException {
        Map toReturn = new HashMap();
        Timestamp checkDate = aContext.getCheckDate();
        if (checkDate == null) {
            checkDate = new Timestamp(System.currentTimeMillis());
        }
        if (log.isDebugEnabled()) {
            log.debug("Calling getProductEntitlementAssignments with date = " +
                      FormattingUtils.formatDate(checkDate));
        }
        // An assignment counts when its entitlement is active (ActiveStatus 1), its StartDate and
        // EndDate bracket the check date inclusively, and, with storefront filtering, its
        // SupplierKey equals the storefront key. These conditions select ProductEntitlementKey
        // values through a subquery on ProductEntitlement, and the result is then matched with the
        // partner key.
        IDsQuery q1 =
            QueryHelper.newWhereClause("StartDate", DsQueryOperators.LE,
                                       checkDate);
        IDsQuery q2 =
            QueryHelper.newWhereClause("EndDate", DsQueryOperators.GE, checkDate);
        IDsQuery q3 =
            QueryHelper.newWhereClause("ActiveStatus", DsQueryOperators.EQUALS,
                                       new Long(1));
        // Storefront filtering without a storefront key fails here, before any query runs.
        if (aContext.isFilterByStoreFront()) {
            if (aContext.getStoreFrontKey() == null) {
                throw new SelnoliaException("Wrong ProductEntitlementContext specified, missing store front key when filtering by storefront");
            }
            IDsQuery q0 =
                QueryHelper.newWhereClause("SupplierKey", DsQueryOperators.EQUALS,
                                           aContext.getStoreFrontKey());
            q3 =
QueryHelper.joinWhereClauses(q3, DsQueryOperators.AND, q0);
        }
        q3 =
QueryHelper.joinWhereClauses(q3, DsQueryOperators.AND, q1);
        q3 =
QueryHelper.joinWhereClauses(q3, DsQueryOperators.AND, q2);

        IDsQuery sub =
            QueryHelper.newSubQuery("ProductEntitlementKey", "ProductEntitlement", q3);

        Long partnerKey = aContext.getPartnerKey();
        IDsQuery dq =
QueryHelper.newWhereClause("PartnerKey", DsQueryOperators.EQUALS, partnerKey);
        dq =
QueryHelper.joinWhereClauses(dq, DsQueryOperators.AND, sub);

        IDataPartnerProductEntitlementList entl =
            new PartnerProductEntitlementListBean();
        // Sorted by SupplierKey then SequenceId, so each supplier's list below is in sequence
        // order. The HashMap itself keeps no supplier order.
        entl.addSort("SupplierKey", true);
        entl.addSort("SequenceId", true);
        entl.restore(dc, dq);
        Iterator it = entl.getIterator();
        while (it.hasNext()) {
            IRdPartnerProductEntitlement ent =
                (IRdPartnerProductEntitlement)it.next();
            List items = (List)toReturn.get(ent.getSupplierKey());
            if (items == null) {
                items = new ArrayList();
                toReturn.put(ent.getSupplierKey(), items);
            }
            items.add(ent);
        }
        return toReturn;
    }

    /**
     * Builds one ProductID condition for an item: an inclusion gives an IN subquery and an
     * exclusion gives NOT IN. The shape depends on the source type, and an unrecognised source
     * type returns null.
     */
    protected IDsQuery
    getProductEntitlementClause(IRdProductEntitlementItem aItem, Timestamp checkDate) throws SelnoliaException {
        if (log.isDebugEnabled()) {
            log.debug("Calling getProductEntitlementClause with date = " +
                      FormattingUtils.formatDate(checkDate));
        }
        IDsQuery dq = null;
        Long aSourceType = aItem.getSourceType();
        String key = aItem.getProductEntitlementItemSourceKey();
        // Price list: the product ID must appear as a SKU on a PriceLine of this price list. The
        // price list must have PricingStatus 1 and active dates bracketing the check date. The
        // line's own StartDate and EndDate must bracket the check date or be null.
        if (aItem.getSourceType().equals(ProductEntitlement.PRODUCT_ENTITLEMENT_SOURCE_TYPE_PRICE_LIST)) {
            if (checkDate == null) {
                checkDate = new Timestamp(System.currentTimeMillis());
            }
            IDsQuery q1 =
                QueryHelper.newWhereClause("StartDateActive",
                                           DsQueryOperators.LE,
                                           checkDate);
            IDsQuery q2 =
                QueryHelper.newWhereClause("EndDateActive", DsQueryOperators.GE,
                                           checkDate);
            IDsQuery q3 =
                QueryHelper.newWhereClause("PricingStatus", DsQueryOperators.EQUALS,
                                           new Long(1));
            q3 =
QueryHelper.joinWhereClauses(q3, DsQueryOperators.AND, q2);
            q3 =
QueryHelper.joinWhereClauses(q3, DsQueryOperators.AND, q1);

            IDsQuery sub =
                QueryHelper.newSubQuery("PriceListKey", "PriceList", q3);

            // The String source key is parsed with new Long, so a non-numeric key throws
            // NumberFormatException.
            dq =
QueryHelper.newWhereClause("PriceListKey", DsQueryOperators.EQUALS,
                           new Long(aItem.getProductEntitlementItemSourceKey()));
            dq =
QueryHelper.joinWhereClauses(dq, DsQueryOperators.AND, sub);

            // A null StartDate or EndDate on the price line is treated as open-ended.
            q1 =
QueryHelper.newWhereClause("StartDate", DsQueryOperators.LE,
                           checkDate);
            q1 =
QueryHelper.addWhereClause(q1, DsQueryOperators.OR, "StartDate",
                           DsQueryOperators.EQUALS, null);
            dq =
QueryHelper.joinWhereClauses(dq, DsQueryOperators.AND, q1);
            q2 =
QueryHelper.newWhereClause("EndDate", DsQueryOperators.GE,
                           checkDate);
            q2 =
QueryHelper.addWhereClause(q2, DsQueryOperators.OR, "EndDate",
                           DsQueryOperators.EQUALS, null);
            dq =
QueryHelper.joinWhereClauses(dq, DsQueryOperators.AND, q2);

            if (aItem.getInclusionFlag().equals(ProductEntitlement.PRODUCT_ENTITLEMENT_INCLUSION)) {
                dq =
QueryHelper.newSubQuery("ProductID", "PriceLine", "SKU", dq);
            } else {
                dq =
QueryHelper.newNotInSubQuery("ProductID", "PriceLine", "SKU", dq, false);

            }


        } else if (aItem.getSourceType().equals(ProductEntitlement.PRODUCT_ENTITLEMENT_SOURCE_TYPE_PRODUCT)) {

            // Product source: the source key is the product ID itself, matched against the Product
            // table.
            if (aItem.getInclusionFlag().equals(ProductEntitlement.PRODUCT_ENTITLEMENT_INCLUSION)) {
                dq =
QueryHelper.newWhereClause("ProductID", DsQueryOperators.EQUALS,
                           aItem.getProductEntitlementItemSourceKey());
                dq =
QueryHelper.newSubQuery("ProductID", "Product", dq);

            } else {
                dq =
QueryHelper.newWhereClause("ProductID", DsQueryOperators.EQUALS,
                           aItem.getProductEntitlementItemSourceKey());
                dq =
QueryHelper.newNotInSubQuery("ProductID", "Product", "ProductID", dq,
                             false);
            }

        } else if (aItem.getSourceType().equals(ProductEntitlement.PRODUCT_ENTITLEMENT_SOURCE_TYPE_PRODUCT_CATEGORY)) {
            // Must include descendent categories in query
            // First determine the entire list of restricted categories

            List keys =
ProductCategoryCache.getInstance(null).getAllDescendentKeysInTree(new Long(aItem.getProductEntitlementItemSourceKey()));

            // Category: the product must be linked in ProductCategoryXProduct to any of the keys
            // ProductCategoryCache returns for the tree under the item's category.
            dq =
QueryHelper.newWhereClause("ProductCategoryKey", DsQueryOperators.EQUALS, keys);
            if (aItem.getInclusionFlag().equals(ProductEntitlement.PRODUCT_ENTITLEMENT_INCLUSION)) {
                dq =
QueryHelper.newSubQuery("ProductID", "ProductCategoryXProduct", "ProductID",
                        dq);
            } else {
                dq =
QueryHelper.newNotInSubQuery("ProductID", "ProductCategoryXProduct",
                             "ProductID", dq, false);
            }

        } else if (aItem.getSourceType().equals(ProductEntitlement.PRODUCT_ENTITLEMENT_SOURCE_TYPE_FEATURE)) {
            // Feature: the product must be linked to this feature key in ProductXFeature.
            dq =
QueryHelper.newWhereClause("FeatureKey", DsQueryOperators.EQUALS,
                           new Long(aItem.getProductEntitlementItemSourceKey()));
            if (aItem.getInclusionFlag().equals(ProductEntitlement.PRODUCT_ENTITLEMENT_INCLUSION)) {
                dq =
QueryHelper.newSubQuery("ProductID", "ProductXFeature", "ProductID", dq);

            } else {
                dq =
QueryHelper.newNotInSubQuery("ProductID", "ProductXFeature", "ProductID",
                             dq, false);
            }
        }
        return dq;
    }

    /**
     * Copies the items in iterator order and collects the source keys of price-list items. For
     * each price list reported as ineffective, it removes the first price-list item whose source
     * key equals that price list's key.
     */
    protected List
    trimIneffectiveItemsBasedOnSourceType(Iterator items, Timestamp checkDate) throws SelnoliaException {
        List toReturn = new ArrayList();
        List priceListKeys = new ArrayList();
        while (items != null && items.hasNext()) {
            IRdProductEntitlementItem item =
                (IRdProductEntitlementItem)items.next();
            if (item.getSourceType().equals(ProductEntitlement.PRODUCT_ENTITLEMENT_SOURCE_TYPE_PRICE_LIST)) {
                priceListKeys.add(item.getProductEntitlementItemSourceKey());
            }
            toReturn.add(item);
        }
        if (priceListKeys.size() > 0) {
            if (checkDate == null) {
                checkDate = new Timestamp(System.currentTimeMillis());
            }
            List ineffectives =
                getIneffectivePriceLists(priceListKeys, checkDate);
            for (int i = 0;
                 ineffectives != null && i < ineffectives.size(); i++) {
                PriceListOnlyBean pr =
                    (PriceListOnlyBean)ineffectives.get(i);
                Long ineffKey = pr.getPriceListKey();
                for (int j = 0; j < toReturn.size(); j++) {
                    IRdProductEntitlementItem item =
                        (IRdProductEntitlementItem)toReturn.get(j);
                    Long sourceType = item.getSourceType();
                    String sourceKey =
                        item.getProductEntitlementItemSourceKey();
                    // The comparison uses the key's string form because the source key is a
                    // String: key 42 matches "42" but not "042".
                    if (sourceType.equals((ProductEntitlement.PRODUCT_ENTITLEMENT_SOURCE_TYPE_PRICE_LIST)) &&
                        ineffKey.toString().equals(sourceKey)) {
                        toReturn.remove(j);
                        break;
                    }
                }
            }
        }
        return toReturn;
    }

    /**
     * Of the given keys, returns those price lists whose PricingStatus is not 1 or whose active
     * dates are after or before d. This is the opposite of the effective test in
     * getProductEntitlementClause. The status test and both date tests are chained with OR and
     * then ANDed with the key list; with a null d only the status is tested.
     */
    protected List
    getIneffectivePriceLists(List priceListKeys, Timestamp d) throws SelnoliaException {
        List toReturn = new ArrayList();
        PriceListOnlyListBean priceListSet = new PriceListOnlyListBean();
        IDsQuery query =
            QueryHelper.newWhereClause("PriceListKey", DsQueryOperators.EQUALS,
                                       priceListKeys);
        IDsQuery query1 =
            QueryHelper.newWhereClause("PricingStatus", DsQueryOperators.NOT_EQUALS,
                                       new Long(1));
        if (d != null) {
            query1 =
QueryHelper.addWhereClause(query1, DsQueryOperators.OR,
                           "StartDateActive", DsQueryOperators.GT,
                           d);
            query1 =
QueryHelper.addWhereClause(query1, DsQueryOperators.OR,
                           "EndDateActive", DsQueryOperators.LT,
                           d);
        }
        query =
QueryHelper.joinWhereClauses(query, DsQueryOperators.AND, query1);

        priceListSet.restore(dc, query);
        Iterator it = priceListSet.getIterator();
        while (it != null && it.hasNext()) {
            toReturn.add(it.next());
        }
        return toReturn;
    }

    /**
     * One static DataContext serves every query of every instance; the static block below disables
     * its access check and sets its max results once.
     */
    protected static DataContext dc = new DataContext();

    static {
        dc.disableAccessCheck();
        dc.setMaxResults(-1);
    }

    /**
     * With no partner key nothing is looked up: a warning is logged and null is returned, so the
     * caller goes to the database.
     */
    protected Map getCachedItems(IProductEntitlementContext aContext) {
        Map toReturn = null;
        String cacheKey = ENTITLEMENT_CACHE_PREFIX;
        Long pKey = aContext.getPartnerKey();
        if (pKey != null) {
            cacheKey = getCacheKey(aContext, pKey);
            toReturn = (Map)getCache().get(cacheKey);
        } else
            log.warn("No partner information specified in IProductEntitlementContext");

        return toReturn;
    }

    /**
     * Example: partner 7 with storefront 3 gives "ProductEntitlement_7_sf3_" followed by the
     * formatted day. Without storefront filtering, the "_sf" part is left out.
     */
    private String getCacheKey(IProductEntitlementContext aContext, Long pKey) {
        String key = ENTITLEMENT_CACHE_PREFIX + pKey;
        if (aContext.isFilterByStoreFront())
            key = key + "_sf" + aContext.getStoreFrontKey();
        // The check date's day, as the cache is kept per day: contexts dated now share one entry.
        Timestamp checkDate = aContext.getCheckDate();
        return key + "_" + new SimpleDateFormat(DATE_FORMAT).format(checkDate == null ? new Date() : checkDate);
    }

    /**
     * Mirror of getCachedItems: with no partner key nothing is stored, only a warning is logged.
     */
    protected void setCachedItems(IProductEntitlementContext aContext,
                                  Map items) {
        String cacheKey = ENTITLEMENT_CACHE_PREFIX;
        Long pKey = aContext.getPartnerKey();
        if (pKey != null) {
            cacheKey = getCacheKey(aContext, pKey);
            getCache().put(cacheKey, items);
        } else
            log.warn("No partner information specified in IProductEntitlementContext");
    }

    /**
     * This the main method of refreshing the product entitlement cache.
     * Start from clear cache but initiate the last changed timestamp if it is initial call; at runtime, only re-initiate last changed timestamp
     */
    @Override
    public synchronized void refreshProductEntitlement(boolean initial) {
        // Removes every key with the class prefix, which includes item maps, related items and
        // earlier daily flags. Keys with other prefixes are kept.
        Iterator it = null;
        if (getCache().keySet() != null)
            it = getCache().keySet().iterator();

        while (it != null && it.hasNext()) {
            String key = (String)it.next();
            if (key.startsWith(ENTITLEMENT_CACHE_PREFIX))
                getCache().remove(key);
        }

        Date now = new Date();
        // Only an initial refresh records the change date in the global cache; the daily refresh
        // triggered from getProductEntitlementItems passes false and leaves it unchanged.
        if (initial) {
            GlobalCache cache = GlobalCacheManager.getGlobalCache();
            cache.store(PRODUCT_ENTITLEMENT_CHANGED_DATE, now);
        }

        initTime = now;

        // Today's flag is written last, so getProductEntitlementItems treats the cache as fresh
        // until the calendar day changes.
        String dailyRefreshFlag = getDailyRefreshFlag();
        myCache.put(dailyRefreshFlag, dailyRefreshFlag);
    }

    /**
     * Returns a flag representing the current date.
     */
    protected String getDailyRefreshFlag() {
        // Uses the current time, not any context's check date, so the daily clear follows the
        // clock whatever dates callers ask about.
        SimpleDateFormat formatter = new SimpleDateFormat(DATE_FORMAT);
        String toReturn = ENTITLEMENT_CACHE_PREFIX + formatter.format(new Date());
        return toReturn;
    }

    protected Map getCache() {
        // Returns the same map object as myCache, so writes through either reference reach the
        // same cache.
        return myCache;
    }

    @Override
    public synchronized Date getInitTime() {
        return initTime;
    }

    @Override
    public synchronized Date getLastUpdateTime() {
        // Null until an initial refresh has stored a date in the global cache.
        GlobalCache cache = GlobalCacheManager.getGlobalCache();
        return (Date)cache.get(PRODUCT_ENTITLEMENT_CHANGED_DATE);
    }

    /**
     * Set once in the constructor; item, flag and related-item accesses go through synchronized
     * methods holding the instance lock.
     */
    private Map myCache = null;
    private java.util.Date initTime = null;
}
