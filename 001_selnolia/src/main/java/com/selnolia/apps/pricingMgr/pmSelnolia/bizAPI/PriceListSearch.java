/*
 * Builds data-service queries over price lists and restores result beans from them. The admin
 * search turns a selection bean into a paged, sorted query. When the selection names a cached
 * query, it stores that query and the sort field in the session, and it reuses the stored query
 * when the cached status is "Active". The partner-driven selectPriceLists path returns active
 * price lists assigned to a partner, narrowed by date, vertical, currency and supplier, and then
 * passed through the price list rule manager. getPriceListContext puts a reusable PriceListContext
 * on top of that path and rebuilds it only when the partner, currency, vertical, store or
 * attributes change.
 */
package com.selnolia.apps.pricingMgr.pmSelnolia.bizAPI;

import com.selnolia.api.apps.pricingMgr.APIPriceListAttribute;
import com.selnolia.api.apps.pricingMgr.IPriceListSearch;
import com.selnolia.api.apps.pricingMgr.PricingEngineConstants;
import com.selnolia.api.apps.pricingMgr.PricingEngineException;
import com.selnolia.api.apps.pricingMgr.priceListRules.IPriceListRuleManager;
import com.selnolia.api.apps.profileMgr.partnerMgr.IStorefrontAPI;
import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.dataservices.DsQueryOperators;
import com.selnolia.api.dataservices.IDsQuery;
import com.selnolia.api.dataservices.InvalidBizobjException;
import com.selnolia.api.dataservices.QueryHelper;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.api.preferences.LegacyPreferences;
import com.selnolia.apps.pricingMgr.pmSelnolia.core.PricingMgrHelper;
import com.selnolia.apps.pricingMgr.pricingEngine.bizAPI.PricingEngineInternalException;
import com.selnolia.bean.simple.IAccPriceListHeaderList;
import com.selnolia.bean.simple.IRdPriceListSelection;
import com.selnolia.bean.simple.PriceListHeaderListBean;
import com.selnolia.bean.simple.PriceListOnlyBean;
import com.selnolia.bean.simple.PriceListOnlyListBean;
import com.selnolia.bean.simple.PriceListSelectionBean;
import com.selnolia.bean.simple.PricingCurrenciesBean;
import com.selnolia.bean.simple.PricingVerticalMarketsBean;
import com.selnolia.dcm.core.SelnoliaAppEnv;
import com.selnolia.dcm.core.SelnoliaSession;
import com.selnolia.dcm.hosting.StorefrontContext;
import com.selnolia.reference.apps.pricingMgr.pricingEngine.PriceListContext;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Holds no instance state beyond static constants, so each call works only on its locals, its own
 * DataContext and the session.
 */
public class PriceListSearch implements IPriceListSearch {
    private final static Logger LOG = LogManager.getLogger(PriceListSearch.class);
    /**
     * Fallback page size that getDefaultPageSize uses when the preference is missing or is not an
     * integer.
     */
    protected final static int DEFAULT_PAGINATION_LENGTH = 25;
    
    /**
     * Resolves whatever IPriceListSearch implementation OMWrapper returns and casts its result. A
     * ClassCastException follows if that implementation returns another IAccPriceListHeaderList
     * type.
     */
    public static PriceListHeaderListBean search(PriceListSelectionBean selection)
            throws ICCException {
        IPriceListSearch priceListSearch = (IPriceListSearch) OMWrapper
                .getObject(IPriceListSearch.class);
        IAccPriceListHeaderList priceListHeader = priceListSearch.search(selection);
        return (PriceListHeaderListBean) priceListHeader;
    }

    
    /**
     * Search for a price list using many criteria and return a 'businesified' list of price
     * lists. This is not done on a profile by profile basis so multiple pages can be used.
     * 
     * @param priceListSelection the container of the search data
     * @return IAccPriceListHeaderList container of search results.
     */
    @Override
    public IAccPriceListHeaderList search(IRdPriceListSelection priceListSelection)
            throws ICCException {
        Timestamp startDate = null;
        Timestamp endDate = null;
        Timestamp effectiveDate = null;
        String listName = null;
        String sortedBy = null;
        Long pricingStatus = null;
        String createUserName = null;
        Long updateUserName = null;
        boolean ascending = true;
        ArrayList currencyCode = null;
        ArrayList verticalKey = null;
        Long priceListKey = null;
        String partnerName = null;
        Long pricePriority = null;
        String queryStatus = null; 
        String sku = null;
        String paginationStatus = null;
        DataContext dc = new DataContext();
        IDsQuery query = null;

        // The cast requires the selection to be a PriceListSelectionBean, so any other
        // IRdPriceListSelection fails here before a query is built.
        com.selnolia.apps.pricingMgr.pmSelnolia.core.PricingMgrHelper
                .printSelectionBean((PriceListSelectionBean) priceListSelection);
        paginationStatus = priceListSelection.getPaginationStatus();
        // Any pagination status other than "N", null included, gives pages sized by
        // getDefaultPageSize. Only "N" turns off both the result cap and paging by setting them to
        // -1.
        if (!"N".equals(paginationStatus)) {
            // Limit number of rows
            dc.setNumPerPage(getDefaultPageSize());
        } else {
            // Unlimited number of rows
            dc.setMaxResults(-1);
            dc.setNumPerPage(-1);
        }


        dc.setCacheId("pageCache");

        /*
         * If the cached query is active then we just use the original query to
         * perform the search.
         */
        if (priceListSelection.getCachedQueryStatus() != null
                && priceListSelection.getCachedQueryStatus().equals("Active")) {
            // Reads the query stored in the session under the cached name. If nothing was stored,
            // query stays null and goes to restore as null. Sorting is still taken from the
            // current selection, because the sort steps run after this branch.
            query = getDsQueryFromCache(priceListSelection.getCachedQueryName());
        } else {
            /* Base storefront selection */
            ArrayList storefrontKeys = new ArrayList();
            // The storefront condition is built as a list so that immediate child storefronts can
            // join the current storefront in the same EQUALS clause.
            Long currentStorefrontKey = StorefrontContext.getStorefrontContext()
                    .getCurrentStorefrontKey();
            storefrontKeys.add(currentStorefrontKey);
            IStorefrontAPI iStorefrontAPI = (IStorefrontAPI)OMWrapper.getObject(IStorefrontAPI.class);
            boolean refresh = false;
            // If "SterlingFulfillment.OrderOFIntegration" is on that means no cascading children
            // of supplier storefront.
            if (!LegacyPreferences.getBoolean("SterlingFulfillment.OrderOFIntegration")) {
                // Child storefronts are added only when this preference is false. refresh is
                // passed as false to the child lookup.
                Set immChildStorefronts = iStorefrontAPI.getImmediateChildStorefontKeys(refresh);
                storefrontKeys.addAll(immChildStorefronts);
            }
            query = QueryHelper.newWhereClause("StorefrontKey",
                    DsQueryOperators.EQUALS, storefrontKeys);


            // Deleted price lists are excluded from every freshly built search. Later filters only
            // add AND terms, so none of them can bring deleted lists back.
            query = QueryHelper.addWhereClause(query,
                    DsQueryOperators.AND, "PricingStatus",
                    DsQueryOperators.NOT_EQUALS, PricingEngineConstants.PRICING_DELETED);
            /* If the name search term is not null then we add it to the query */
            listName = priceListSelection.getName();
            if (listName != null) {
                // Matches the whole name without regard to case. No wildcard is added around the
                // search term.
                query = QueryHelper.addWhereClause(query, DsQueryOperators.AND,
                        "Name", DsQueryOperators.EQUALS_IGNORE_CASE, listName);
            }

            /*
             * Need to branch here because we must consider the cases where either start
             * or effective dates
             * and/or end dates are null.
             */
            effectiveDate = priceListSelection.getEffectiveDate();
            // An effective date takes precedence, and the start and end dates are then ignored. A
            // list matches when it is active at that instant, that is when it starts on or before
            // the date and ends on or after it.
            if (effectiveDate != null) {
                query = QueryHelper.addWhereClause(query, DsQueryOperators.AND,
                        "StartDateActive", DsQueryOperators.LE,
                        effectiveDate);
                query = QueryHelper.addWhereClause(query, DsQueryOperators.AND,
                        "EndDateActive", DsQueryOperators.GE,
                        effectiveDate);
            } else {
                startDate = priceListSelection.getStartDateActive();
                endDate = priceListSelection.getEndDateActive();
                // With only one bound supplied, that bound acts like an effective date. For
                // example, only a start S keeps lists whose StartDateActive <= S and EndDateActive
                // >= S. With neither bound, no date clause is added.
                if (startDate != null && endDate == null) {
                    query = QueryHelper.addWhereClause(query, DsQueryOperators.AND,
                            "StartDateActive", DsQueryOperators.LE,
                            startDate);
                    query = QueryHelper.addWhereClause(query, DsQueryOperators.AND,
                            "EndDateActive", DsQueryOperators.GE,
                            startDate);
                } else if (startDate == null && endDate != null) {
                    query = QueryHelper.addWhereClause(query, DsQueryOperators.AND,
                            "StartDateActive", DsQueryOperators.LE,
                            endDate);
                    query = QueryHelper.addWhereClause(query, DsQueryOperators.AND,
                            "EndDateActive", DsQueryOperators.GE,
                            endDate);
                } else if (startDate != null && endDate != null) {
                    // With both bounds, three alternatives are ORed: the list spans the whole
                    // range, the list starts inside it, or the list ends inside it. For a range of
                    // days 10 to 20, a list running 5 to 12 matches through the third test, 15 to
                    // 30 through the second and 1 to 40 through the first, while 1 to 9 matches
                    // none.
                    ArrayList dateQueries = new ArrayList();
                    IDsQuery dateQuery1 = QueryHelper.newWhereClause(
                            "StartDateActive", DsQueryOperators.LE,
                            startDate);
                    dateQuery1 = QueryHelper.addWhereClause(dateQuery1, DsQueryOperators.AND,
                            "EndDateActive", DsQueryOperators.GE,
                            endDate);
                    dateQueries.add(dateQuery1);
                    IDsQuery dateQuery2 = QueryHelper.newWhereClause(
                            "StartDateActive", DsQueryOperators.GE,
                            startDate);
                    dateQuery2 = QueryHelper.addWhereClause(dateQuery2, DsQueryOperators.AND,
                            "StartDateActive", DsQueryOperators.LE,
                            endDate);
                    dateQueries.add(dateQuery2);
                    IDsQuery dateQuery3 = QueryHelper.newWhereClause(
                            "EndDateActive", DsQueryOperators.GE,
                            startDate);
                    dateQuery3 = QueryHelper.addWhereClause(dateQuery3, DsQueryOperators.AND,
                            "EndDateActive", DsQueryOperators.LE,
                            endDate);
                    dateQueries.add(dateQuery3);
                    IDsQuery combinedDateQuery = QueryHelper.joinWhereClauses(DsQueryOperators.OR,
                            dateQueries);
                    // The OR group is joined as one AND node, so its alternatives cannot widen the
                    // storefront, deleted-status or name clauses already built.
                    query = QueryHelper.joinWhereClauses(query, DsQueryOperators.AND, combinedDateQuery);
                }
            }

            // The explicit status filter is ANDed with the not-deleted clause, so asking for the
            // deleted status matches no rows.
            pricingStatus = priceListSelection.getPricingStatusActive();
            if (pricingStatus != null) {
                query = QueryHelper.addWhereClause(query, DsQueryOperators.AND,
                        "PricingStatus", DsQueryOperators.EQUALS, pricingStatus);
            }
            priceListKey = priceListSelection.getPriceListKey();
            if (priceListKey != null) {
                query = QueryHelper.addWhereClause(query, DsQueryOperators.AND,
                        "PriceListKey", DsQueryOperators.EQUALS, priceListKey);
            }
            // Gathers every requested currency code into one list and uses it as a single
            // CurrencyCode clause. That clause is joined to the query so far as a two-node AND.
            if (priceListSelection.getPricingCurrenciesCount() > 0) {
                ListIterator iter = priceListSelection.getPricingCurrenciesIterator();
                PricingCurrenciesBean aCurrency = null;
                currencyCode = new ArrayList();

                while (iter.hasNext()) {
                    aCurrency = (PricingCurrenciesBean) iter.next();
                    currencyCode.add(aCurrency.getCurrencyCode());
                }

                IDsQuery currencySubQuery = QueryHelper.newWhereClause(
                        "CurrencyCode", DsQueryOperators.EQUALS, currencyCode);
                ArrayList nodes = new ArrayList();
                nodes.add(query);
                nodes.add(currencySubQuery);
                query = QueryHelper.joinWhereClauses(DsQueryOperators.AND, nodes);
            }

            if (priceListSelection.getPricingVerticalMarketsCount() > 0) {
                PricingVerticalMarketsBean aMarket = null;
                ListIterator iter = priceListSelection.getPricingVerticalMarketsIterator();
                verticalKey = new ArrayList();

                while (iter.hasNext()) {
                    aMarket = (PricingVerticalMarketsBean) iter.next();
                    // Vertical market names are turned into keys before querying, because the
                    // column compared is VerticalKey.
                    verticalKey.add(APIPriceListAttribute.getVerticalMarketKey(aMarket.getVerticalMarketName()));
                }

                IDsQuery verticalSubQuery = QueryHelper.newWhereClause(
                        "VerticalKey", DsQueryOperators.EQUALS, verticalKey);
                ArrayList nodes = new ArrayList();
                nodes.add(query);
                nodes.add(verticalSubQuery);
                query = QueryHelper.joinWhereClauses(DsQueryOperators.AND, nodes);
            }

            partnerName = priceListSelection.getPartnerName();
            if (partnerName != null) {
                // Partner filtering nests two subqueries. PartnerKey values come from Partner rows
                // whose name matches without regard to case. PriceListKey values come from
                // UserPriceList rows for those partners. The outer query is then ANDed with that
                // price list key subquery.
                IDsQuery sqf = QueryHelper.newWhereClause("PartnerName", DsQueryOperators.EQUALS_IGNORE_CASE,
                        partnerName);
                IDsQuery subQuery = QueryHelper.newSubQuery(
                        "PartnerKey", "Partner", sqf);
                subQuery = QueryHelper.newSubQuery("PriceListKey",
                        "UserPriceList", subQuery);
                query = QueryHelper.joinWhereClauses(query, DsQueryOperators.AND, subQuery);
            }

            sku = priceListSelection.getSKU();
            if (sku != null) {
                // Keeps price lists that have a PriceLineItems row whose SKU matches without
                // regard to case. The match goes through the PriceListKey subquery.
                IDsQuery sqf = QueryHelper.newWhereClause("SKU", DsQueryOperators.EQUALS_IGNORE_CASE, sku);
                IDsQuery subQuery = QueryHelper.newSubQuery(
                        "PriceListKey", "PriceLineItems", sqf);
                query = QueryHelper.joinWhereClauses(query, DsQueryOperators.AND, subQuery);
            }

            pricePriority = priceListSelection.getPricePriority();
            if (pricePriority != null) {
                IDsQuery sqf = QueryHelper.newWhereClause("PricePriority", DsQueryOperators.EQUALS,
                        pricePriority);
                query = QueryHelper.joinWhereClauses(query, DsQueryOperators.AND, sqf);
            }

            // Runs only on the fresh-build path and after every clause is added, so the complete
            // query is what a later "Active" call with the same name will reuse.
            if (priceListSelection.getCachedQueryName() != null) {
                setDsQueryToCache(priceListSelection.getCachedQueryName(), query);
            }
        }

        sortedBy = priceListSelection.getSortedBy();
        // PricingStatus is the primary sort when the selection gives none.
        if (sortedBy == null) {
            sortedBy = "PricingStatus";
        }

        // The default direction is descending. This overrides the initial true, and only an
        // explicit Ascending value changes it.
        ascending = false;
        if (priceListSelection.getAscending() != null) {
            ascending = priceListSelection.getAscending().booleanValue();
        }

        // Runs on both the cached and fresh paths. It stores the selection's raw sort field, which
        // can be null even when PricingStatus is used for the query.
        if (priceListSelection.getCachedQueryName() != null) {
            setSortFieldToCache(priceListSelection.getCachedQueryName(),
                    priceListSelection.getSortedBy());
        }

        PriceListHeaderListBean priceListHeaderList = (PriceListHeaderListBean) OMWrapper
                .getObject(PriceListHeaderListBean.class);
        // The primary sort goes first. Secondary and tertiary sorts are added only when both the
        // field and its direction are present, and in that order.
        priceListHeaderList.addSort(sortedBy, ascending);

        if ((priceListSelection.getSecondarySortedBy() != null)
                && (priceListSelection.getSecondaryAscending() != null)) {
            priceListHeaderList.addSort(priceListSelection.getSecondarySortedBy(),
                    priceListSelection.getSecondaryAscending().booleanValue());
        }

        if ((priceListSelection.getTertiarySortedBy() != null)
                && (priceListSelection.getTertiaryAscending() != null)) {
            priceListHeaderList.addSort(priceListSelection.getTertiarySortedBy(),
                    priceListSelection.getTertiaryAscending().booleanValue());
        }

        // Runs the query under the pagination settings chosen above, applying the sorts already
        // added to the bean.
        priceListHeaderList.restore(dc, query);

        return priceListHeaderList;
    }

    /**
     * Select pricelist based on Partner
     */
    public PriceListOnlyListBean selectPriceLists(Long partnerKey)
            throws PricingEngineInternalException {
        // Delegates with no store and no date, ending up in the six-argument form with null
        // vertical, currency and attributes.
        return selectPriceLists(partnerKey, (Long) null, (Timestamp) null);
    }

    /**
     * Select pricelist based on Vendor/Partner
     */
    public PriceListOnlyListBean selectPriceLists(Long partnerKey, Long storeKey)
            throws PricingEngineInternalException {
        return selectPriceLists(partnerKey, storeKey, (Timestamp) null);
    }

    /**
     * Select pricelist based on Partner/Vendor and Date
     */
    public PriceListOnlyListBean selectPriceLists(Long partnerKey, Timestamp d)
            throws PricingEngineInternalException {
        return selectPriceLists(partnerKey, (Long) null, d);
    }

    /**
     * Select pricelist based on Partner/Vendor and Date
     */
    @Override
    public PriceListOnlyListBean selectPriceLists(Long partnerKey, Long storeKey, Timestamp d,
            Long verticalKey, Long currencyKey) throws PricingEngineInternalException {
        return selectPriceLists(partnerKey, storeKey, d, verticalKey, currencyKey, null);
    }

    /**
     * Select pricelist based on Partner/Vendor and Date
     */
    public PriceListOnlyListBean selectPriceLists(Long partnerKey, Long storeKey, Timestamp d,
            Long verticalKey, Long currencyKey, ArrayList assignmentAttributes) throws PricingEngineInternalException {
        // A null partner key returns null rather than an empty bean, so callers must check for
        // null. Results are uncapped and unpaged, and access checking is turned off for this
        // lookup.
        PriceListOnlyListBean priceListSet;

        if (partnerKey == null) {
            return null;
        }

        try {
            priceListSet = new PriceListOnlyListBean();
        } catch (com.selnolia.api.exception.ICCException e) {
            throw new PricingEngineInternalException(e);
        }

        DataContext dc = new DataContext();
        dc.setMaxResults(-1);
        dc.setNumPerPage(-1);
        dc.disableAccessCheck();

        /*
         * restrict to the active price lists assigned to the supplied partner key
         */
        IDsQuery sqf = QueryHelper.newWhereClause("PartnerKey", DsQueryOperators.EQUALS, partnerKey);
        // The subquery collects price list keys from UserPriceList rows for this partner whose own
        // PricingStatus is 1. The outer clause separately requires the price list itself to have
        // status 1.
        sqf = QueryHelper.addWhereClause(sqf, DsQueryOperators.AND, "PricingStatus",
                DsQueryOperators.EQUALS, new Long(1));

        IDsQuery subQuery = QueryHelper.newSubQuery("PriceListKey", "UserPriceList", sqf);

        IDsQuery qf = QueryHelper.newWhereClause("PricingStatus", DsQueryOperators.EQUALS, new Long(1));

        /* add date criteria to the query */
        if (d != null) {
            // A null date adds no date restriction, so lists of any active period qualify.
            qf = QueryHelper.addWhereClause(qf, DsQueryOperators.AND, "StartDateActive",
                    DsQueryOperators.LE, d);
            qf = QueryHelper.addWhereClause(qf, DsQueryOperators.AND, "EndDateActive",
                    DsQueryOperators.GE, d);
        }

        /* add profile verticalKey criteria */
        if (verticalKey != null) {
            qf = QueryHelper.addWhereClause(qf, DsQueryOperators.AND, "VerticalKey", DsQueryOperators.EQUALS,
                    verticalKey);
        }

        /* add profile currency criteria */
        if (currencyKey != null) {
            try {
                // Converts the currency key to its code, because price lists are filtered on
                // CurrencyCode. A failed lookup is rethrown as PricingEngineInternalException.
                String currencyCode = APIPriceListAttribute.getCurrency(currencyKey);
                qf = QueryHelper.addWhereClause(qf, DsQueryOperators.AND, "CurrencyCode",
                        DsQueryOperators.EQUALS, currencyCode);
            } catch (com.selnolia.api.exception.ICCException e) {
                throw new PricingEngineInternalException(e);
            }
        }

        /* add vendor storekey criteria */
        if (storeKey != null
                && PricingEngineConstants.ALL_SUPPLIERS.longValue() != storeKey.longValue()) {
            // The supplier filter applies only when storeKey is non-null and differs from
            // ALL_SUPPLIERS. The comparison uses longValue, so an equal value held in a different
            // Long instance still counts as ALL_SUPPLIERS.
            qf = QueryHelper.addWhereClause(qf, DsQueryOperators.AND, "SupplierKey",
                    DsQueryOperators.EQUALS, storeKey);
        }

        // The partner assignment subquery is ANDed last, so every attribute filter and the
        // assignment must both hold.
        IDsQuery query = QueryHelper.joinWhereClauses(qf, DsQueryOperators.AND, subQuery);

        // execute the query
        try {
            priceListSet.restore(dc, query);
        } catch (InvalidBizobjException e) {
            throw new PricingEngineInternalException(e);
        } catch (ICCException e) {
            throw new PricingEngineInternalException(e);
        }
        
        // Logs the raw query result so it can be compared with the filtered set logged after the
        // rules run.
        if (LOG.isDebugEnabled()) {
            LOG.debug("List of pricelists before calling filterPriceListsWithRules:");
            Iterator plIter = priceListSet.getIterator();
            while (plIter.hasNext()) {
                PriceListOnlyBean plBean = (PriceListOnlyBean) plIter.next();
                LOG.debug(plBean);
            }
        }
        
        /*
         * Filter the price lists with the price list rules.
         */
        try {
                // The rule manager may return a different bean, and that bean replaces
                // priceListSet. assignmentAttributes is null when the call came through the
                // five-argument overload.
                IPriceListRuleManager ruleManager = (IPriceListRuleManager) OMWrapper
                        .getObject(IPriceListRuleManager.class);
                priceListSet = ruleManager.filterPriceListsWithRules(
                                priceListSet, assignmentAttributes);
        } catch (PricingEngineException pe) {
            throw new PricingEngineInternalException(pe);
        } catch (ICCException e) {
            throw new PricingEngineInternalException(e);
        }
        
        if (LOG.isDebugEnabled()) {
            LOG.debug("List of pricelists after calling filterPriceListsWithRules:");
            Iterator plIter = priceListSet.getIterator();
            while (plIter.hasNext()) {
                PriceListOnlyBean plBean = (PriceListOnlyBean) plIter.next();
                LOG.debug(plBean);
            }
        }

        return priceListSet;
    }

    /**
     * Select only primary price lists based on Partner/Vendor and Date
     */
    public PriceListOnlyListBean selectPrimaryPriceLists(Long partnerKey, Long storeKey, Timestamp d,
            Long verticalKey, Long currencyKey) throws PricingEngineInternalException {

        // Differs from the generic lookup only in requiring vertical and currency. It returns null
        // when the partner, vertical or currency key is missing.
        if ((partnerKey == null) || (verticalKey == null) || (currencyKey == null)) {
            return null;
        }
        
        return selectPriceLists(partnerKey, storeKey, d, verticalKey, currencyKey);
    }

    /**
     * Select only alternative price lists based on Partner/Vendor and Date
     */
    public PriceListOnlyListBean selectAlternativePriceLists(Long partnerKey, Long storeKey, Timestamp d,
            Long verticalKey, Long currencyKey) throws PricingEngineInternalException {
        PriceListOnlyListBean priceListSet;

        // Uses the same null checks and the same partner assignment subquery as the primary
        // lookup. It skips the rule manager and keeps lists whose vertical or currency differs
        // from the given ones.
        if ((partnerKey == null) || (verticalKey == null) || (currencyKey == null)) {
            return null;
        }

        try {
            priceListSet = new PriceListOnlyListBean();
        } catch (com.selnolia.api.exception.ICCException e) {
            throw new PricingEngineInternalException(e);
        }

        // Unlike the six-argument lookup, this does not set max results or page size, so the
        // DataContext defaults apply.
        DataContext dc = new DataContext();
        dc.disableAccessCheck();

        /*
         * restrict to the active price lists assigned to the supplied partner key
         */
        IDsQuery sqf = QueryHelper.newWhereClause("PartnerKey", DsQueryOperators.EQUALS, partnerKey);
        sqf = QueryHelper.addWhereClause(sqf, DsQueryOperators.AND, "PricingStatus",
                DsQueryOperators.EQUALS, new Long(1));

        IDsQuery subQuery = QueryHelper.newSubQuery("PriceListKey", "UserPriceList", sqf);

        /* look for pricing with pricing status = 1 and valid dates */
        IDsQuery qf = QueryHelper.newWhereClause("PricingStatus", DsQueryOperators.EQUALS, new Long(1));

        /* add date criteria to the query */
        if (d != null) {
            qf = QueryHelper.addWhereClause(qf, DsQueryOperators.AND, "StartDateActive",
                    DsQueryOperators.LE, d);
            qf = QueryHelper.addWhereClause(qf, DsQueryOperators.AND, "EndDateActive",
                    DsQueryOperators.GE, d);
        }

        // The vertical and currency inequality terms are ORed in their own clause and then ANDed
        // in whole. For vertical V and currency USD, a list with V and EUR matches, while a list
        // with V and USD does not.
        IDsQuery qf_tmp = QueryHelper.newWhereClause("VerticalKey", DsQueryOperators.NOT_EQUALS,
                verticalKey);
        try {
            String currencyCode = APIPriceListAttribute.getCurrency(currencyKey);
            qf_tmp = QueryHelper.addWhereClause(qf_tmp, DsQueryOperators.OR, "CurrencyCode",
                    DsQueryOperators.NOT_EQUALS, currencyCode);
        } catch (com.selnolia.api.exception.ICCException e) {
            throw new PricingEngineInternalException(e);
        }
        qf = QueryHelper.joinWhereClauses(qf, DsQueryOperators.AND, qf_tmp);

        if (storeKey != null
                && PricingEngineConstants.ALL_SUPPLIERS.longValue() != storeKey.longValue()) {
            // The same ALL_SUPPLIERS rule as in selectPriceLists decides whether the supplier
            // filter is added.
            qf = QueryHelper.addWhereClause(qf, DsQueryOperators.AND, "SupplierKey",
                    DsQueryOperators.EQUALS, storeKey);
        }

        IDsQuery query = QueryHelper.joinWhereClauses(qf, DsQueryOperators.AND, subQuery);

        // execute the query
        try {
            priceListSet.restore(dc, query);
        } catch (InvalidBizobjException e) {
            throw new PricingEngineInternalException(e);
        } catch (ICCException e) {
            throw new PricingEngineInternalException(e);
        }

        return priceListSet;
    }

    /**
     * Select pricelist based on Partner/Vendor and Date
     */
    @Override
    public PriceListOnlyListBean selectPriceLists(Long partnerKey, Long storeKey, Timestamp d)
            throws PricingEngineInternalException {
        return selectPriceLists(partnerKey, storeKey, d, (Long) null, (Long) null);
    }

    /**
     * Select pricelist based on price list keys and Date
     */
    public PriceListOnlyListBean selectPriceLists(Long[] keys, Timestamp d)
            throws PricingEngineInternalException {
        // Looks up price lists by key, with no partner assignment and no rule filtering. Only
        // lists with PricingStatus 1 are kept, plus the optional active-date test.
        PriceListOnlyListBean priceListSet;

        try {
            priceListSet = new PriceListOnlyListBean();
        } catch (com.selnolia.api.exception.ICCException e) {
            throw new PricingEngineInternalException(e);
        }

        DataContext dc = new DataContext();
        dc.disableAccessCheck();

        ArrayList priceListKeys = new ArrayList();
        // An empty key array returns null, and a null array throws NullPointerException here.
        if (keys.length == 0) {
            return null;
        }
        for (int i = 0; i < keys.length; i++) {
            priceListKeys.add(keys[i]);
        }
        // All keys go into one list-valued PriceListKey clause, in the array's order.
        IDsQuery query = QueryHelper.newWhereClause("PriceListKey", DsQueryOperators.EQUALS, priceListKeys);
        query = QueryHelper.addWhereClause(query, DsQueryOperators.AND, "PricingStatus",
                DsQueryOperators.EQUALS, new Long(1));
        if (d != null) {
            query = QueryHelper.addWhereClause(query, DsQueryOperators.AND, "StartDateActive",
                    DsQueryOperators.LE, d);
            query = QueryHelper.addWhereClause(query, DsQueryOperators.AND, "EndDateActive",
                    DsQueryOperators.GE, d);
        }

        // execute the query
        try {
            priceListSet.restore(dc, query);
        } catch (InvalidBizobjException e) {
            throw new PricingEngineInternalException(e);
        } catch (ICCException e) {
            throw new PricingEngineInternalException(e);
        }

        return priceListSet;
    }

    /**
     * Stores the query under the cached name itself. The sort field uses the same name with a
     * suffix, so both values can sit in one session.
     */
    private void setDsQueryToCache(String cacheString, IDsQuery query) {
        SelnoliaSession session = SelnoliaAppEnv.getCurrentSession();
        session.setAttribute(cacheString, query);
    }

    private void setSortFieldToCache(String cacheString, String searchField) {
        SelnoliaSession session = SelnoliaAppEnv.getCurrentSession();
        // The key is the cached name followed by "PriceList.SortBy". For the name "plSearch", it
        // becomes "plSearchPriceList.SortBy".
        session.setAttribute(cacheString + "PriceList.SortBy", searchField);
    }

    /**
     * Returns null when nothing is stored under the name. It throws ClassCastException if the
     * attribute there is not an IDsQuery.
     */
    private IDsQuery getDsQueryFromCache(String cacheString) {
        IDsQuery dq;
        SelnoliaSession session = SelnoliaAppEnv.getCurrentSession();
        dq = (IDsQuery) session.getAttribute(cacheString);
        return dq;
    }

    protected int getDefaultPageSize() {
        // Parses the preference as an integer. For example, "50" gives 50, while "abc" or a
        // missing preference gives 25. Zero or negative values are returned unchanged.
        String pageSizeString = LegacyPreferences.getString("Application.pageSize");
        if (pageSizeString != null) {
            try {
                Integer iPageSize = new Integer(pageSizeString);
                int paginationSize = iPageSize.intValue();
                return paginationSize;
            } catch (NumberFormatException e) {
                return DEFAULT_PAGINATION_LENGTH;
            }
        } else {
            return DEFAULT_PAGINATION_LENGTH;
        }
    }
    
    public PriceListContext getPriceListContext(Long partnerKey, Long storeKey, Long verticalKey,
            Long currencyKey) throws PricingEngineInternalException {
        // Delegates with no assignment attributes, so the context and the rule filtering see null
        // attributes.
        return getPriceListContext(partnerKey, storeKey, verticalKey, currencyKey, null);
    }

    @Override
    public PriceListContext getPriceListContext(Long partnerKey, Long storeKey, Long verticalKey,
            Long currencyKey, ArrayList assignmentAttributes) throws PricingEngineInternalException {

        // Returns null unless the partner, vertical and currency keys are all present.
        if ((partnerKey == null) || (verticalKey == null) || (currencyKey == null)) {
            return null;
        }

        // Starts from whatever PriceListContext was last saved, which may be null.
        PriceListContext plContext = PriceListContext.retrievePriceListContext();
        
        String currencyCode = null;
        try {
            // The currency code is looked up first, because the context is matched and built on
            // the code rather than the key.
            currencyCode = APIPriceListAttribute.getCurrency(currencyKey);
        } catch (com.selnolia.api.exception.ICCException icce) {
            throw new PricingEngineInternalException(icce);
        }
        
        // The context is reused only when it matches all five inputs. Otherwise the lists are
        // fetched again with no date restriction.
        if ((plContext == null) || !plContext.isInContext(partnerKey, currencyCode, verticalKey, storeKey, assignmentAttributes)) {
            PriceListOnlyListBean list = selectPriceLists(partnerKey, storeKey, null, verticalKey,
                    currencyKey, assignmentAttributes);
            // With no matching lists, this returns null without saving, so any previously saved
            // context is left in place.
            if ((list == null) || (list.getCount() == 0)) {
                return null;
            } else {
                plContext = new PriceListContext(partnerKey, currencyCode, verticalKey, storeKey, assignmentAttributes);
                // Builds a context for the new inputs and fills it with the selected lists. It is
                // then saved so that the next call with the same inputs can reuse it.
                plContext.addPriceLists(list);
                plContext.savePriceListContext();
            }
        }
        return plContext;
    }
}
