/*
 * Administers price list lines for products: it loads paged lists of primary or assignable prices,
 * saves and assigns edited lists, deletes lines along with their auxiliary prices, and checks for
 * tiered or conditional rules. Each list read builds a data-service where clause from the SKU, an
 * optional caller clause and a storefront clause. That clause covers the current storefront plus
 * its immediate children, and the result is restored into a list bean through a paginating
 * DataContext sized from preferences. Beans and helper APIs come from OMWrapper, and the update
 * and delete paths raise a product pricing modified event through PricingEventProducer.
 * ICCException from the data layer is rethrown wrapped in PricingAdminException.
 */
package com.selnolia.apps.pricingMgr.pricingAdmin.bizAPI;

import com.selnolia.api.apps.pricingMgr.IAuxiliaryPrices;
import com.selnolia.api.apps.pricingMgr.IPriceTypeHelper;
import com.selnolia.api.apps.pricingMgr.pricingAdmin.IPriceLines;
import com.selnolia.api.apps.pricingMgr.pricingAdmin.PricingAdminConstants;
import com.selnolia.api.apps.pricingMgr.pricingAdmin.PricingAdminException;
import com.selnolia.api.apps.profileMgr.partnerMgr.IStorefrontAPI;
import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.dataservices.DsQueryOperators;
import com.selnolia.api.dataservices.IDsQuery;
import com.selnolia.api.dataservices.QueryHelper;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.i18nbase.SelnoliaI18N;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.api.preferences.LegacyPreferences;
import com.selnolia.bean.simple.AuxPriceLineListBean;
import com.selnolia.bean.simple.IAccPriceListLine;
import com.selnolia.bean.simple.IAccPriceListLineList;
import com.selnolia.bean.simple.PriceLineOnlyBean;
import com.selnolia.bean.simple.PriceLineOnlyListBean;
import com.selnolia.bean.simple.PriceLineRulesListBean;
import com.selnolia.bean.simple.PriceListLineListBean;
import com.selnolia.dcm.hosting.StorefrontContext;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.ListIterator;
import java.util.ResourceBundle;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PriceLines implements IPriceLines {

    /**
     * Fallback page size, used when neither the pricing preference nor the application preference
     * yields a parseable number.
     */
    protected static final int    DEFAULT_PAGINATION_LENGTH = 25;
    /**
     * Fallback row cap, used when the max record count preference is absent or not a number.
     */
    protected static final int    DEFAULT_MAXRESULTS_SIZE   = 500;

    /**
     * RuleType values matched in queries: 0 selects primary prices, while 1 and 2 are the values
     * the rule checks look for.
     */
    protected static final Long   PRICING_RULE_PRIMARY      = new Long (0);
    protected static final Long   PRICING_RULE_TIERED       = new Long (1);
    protected static final Long   PRICING_RULE_CONDITIONAL  = new Long (2);

    protected static String       PRICING_ADMIN_RESOURCE_BUNDLE = "com.selnolia.reference.apps.pricingMgr.pricingAdmin.PricingAdminResourceBundle";
    protected ResourceBundle      rb = SelnoliaI18N.getBundle (PRICING_ADMIN_RESOURCE_BUNDLE);
    private static final Logger LOG = LogManager.getLogger(PriceLines.class);


    public IAccPriceListLineList getPagedPrices(int pageNum) throws PricingAdminException {
        try {
            PriceListLineListBean plBean = (PriceListLineListBean) OMWrapper.getObject (PriceListLineListBean.class);
            // Fills the bean by page number through restoreFromCache, so no where clause or
            // DataContext is built here, unlike in the query methods below.
            plBean.restoreFromCache(pageNum);
            return plBean;
        } catch (ICCException icce) {
            throw new PricingAdminException (icce);
        }
    }

    public IAccPriceListLineList getPrimaryPrices (String sku) throws PricingAdminException {
        return getPrimaryPrices (sku, null, null, false);
    }

    public IAccPriceListLineList getPrimaryPrices (String sku, IDsQuery q) throws PricingAdminException {
        return getPrimaryPrices (sku, q, null, false);
    }

    /**
     * The final clause is storefronts AND (SKU = sku AND RuleType = 0 AND PTypeCode = one-time,
     * AND q); when q is null the caller clause is simply left out.
     */
    public IAccPriceListLineList getPrimaryPrices (String sku, IDsQuery q, String sortBy, boolean ascending) throws PricingAdminException {
        try {
            PriceListLineListBean plBean = (PriceListLineListBean) OMWrapper.getObject (PriceListLineListBean.class);

            IDsQuery storefrontsQuery = getStorefrontsQuery();
            IDsQuery dq = getQueryForPrimaryPricesBySKU (sku);
            if (q != null)
                dq = QueryHelper.joinWhereClauses (dq, DsQueryOperators.AND, q);
            // The storefront clause is joined last, around everything else, so the caller's clause
            // can only narrow results within the current storefront and its direct children.
            dq = QueryHelper.joinWhereClauses (storefrontsQuery, DsQueryOperators.AND, dq);

            DataContext context = new DataContext ();
            context.setNumPerPage (getPageSize());
            context.setMaxResults (getMaxResultsSize());
            context.setAlwaysPaginate ();
            // A sort is inserted only when sortBy is given; otherwise restore runs without one.
            if (sortBy != null)
            	plBean.insertSort(sortBy, ascending);
            plBean.restore (context, dq);
            return plBean;
        } catch (ICCException icce) {
            throw new PricingAdminException (icce);
        }
    }

    public IAccPriceListLineList getAssignablePrices (String sku, boolean includeExisting) throws PricingAdminException {
        return getAssignablePrices (sku, includeExisting, null, null, false);
    }

    public IAccPriceListLineList getAssignablePrices (String sku, boolean includeExisting, IDsQuery q) throws PricingAdminException {
        return getAssignablePrices (sku, includeExisting, q, null, false);
    }

    /**
     * Works like getPrimaryPrices, but the base clause comes from getQueryForUnassignedBySKU. With
     * includeExisting true, lines already assigned to the SKU are kept alongside the unassigned
     * ones.
     */
    public IAccPriceListLineList getAssignablePrices (String sku, boolean includeExisting, IDsQuery q, String sortBy, boolean ascending) throws PricingAdminException {
        try {
            PriceListLineListBean plBean = (PriceListLineListBean) OMWrapper.getObject (PriceListLineListBean.class);

            IDsQuery dq = getQueryForUnassignedBySKU (sku, includeExisting);

            IDsQuery storefrontsQuery = getStorefrontsQuery();

            if (q != null)
                dq = QueryHelper.joinWhereClauses (dq, DsQueryOperators.AND, q);
            dq = QueryHelper.joinWhereClauses (storefrontsQuery, DsQueryOperators.AND, dq);

            DataContext context = new DataContext ();
            context.setNumPerPage (getPageSize());
            context.setMaxResults (getMaxResultsSize());
            context.setAlwaysPaginate ();
            if (sortBy != null)
            	plBean.insertSort(sortBy, ascending);
            plBean.restore (context, dq);
            return plBean;
        } catch (ICCException icce) {
            throw new PricingAdminException (icce);
        }
    }

    public void updatePrices (IAccPriceListLineList prices) throws PricingAdminException {
        updatePrices (prices, null);
    }

    /**
     * Rejects any list that is not a PriceListLineListBean before saving anything, because persist
     * is called on that concrete bean. The price lines are persisted first, then the auxiliary
     * prices if they are given, and the event is raised last, only after both saves succeed.
     */
    public void updatePrices (IAccPriceListLineList prices, AuxPriceLineListBean auxPrices) throws PricingAdminException {
        if (! (prices instanceof PriceListLineListBean))
            throw new PricingAdminException ("Data conversion error");

        try {
            PriceListLineListBean plBean = (PriceListLineListBean) prices;
            plBean.persist ();
            if (auxPrices != null) {
                IAuxiliaryPrices auxPricesAPI = (IAuxiliaryPrices) OMWrapper.getObject (IAuxiliaryPrices.class);
                auxPricesAPI.saveAuxPrices (auxPrices);
            }
            LOG.debug("PriceLines.updatePrices method about to request event creation");
            PricingEventProducer eventProd = new PricingEventProducer();
            eventProd.createProductPricingModifiedEvent(plBean);
        } catch (ICCException icce) {
            throw new PricingAdminException (icce);
        }
    }

    /**
     * Persists the list like updatePrices does, but saves no auxiliary prices and raises no
     * pricing event.
     */
    public void assignPrices (IAccPriceListLineList prices) throws PricingAdminException {
        if (! (prices instanceof PriceListLineListBean))
            throw new PricingAdminException ("Data conversion error");

        try {
            PriceListLineListBean listBean = (PriceListLineListBean) prices;
            listBean.persist ();
        } catch (ICCException icce) {
            throw new PricingAdminException (icce);
        }
    }

    /**
     * Passes only the one-time price type, which sends the other overload down its branch that
     * erases the matching lines themselves.
     */
    public void deletePrices (IAccPriceListLine priceListLine) throws PricingAdminException {

        ArrayList priceTypeCodes = new ArrayList();
        priceTypeCodes.add (PricingAdminConstants.PRICE_TYPE_ONE_TIME_PRICE);

        deletePrices (priceListLine, priceTypeCodes);
    }

    /**
     * Loads every line that matches the given line's price list key, SKU, start date, end date and
     * supplier. If priceTypeCodes includes the one-time price type, all auxiliary prices of those
     * lines are deleted and the lines are then erased. Otherwise only auxiliary prices of the
     * listed types are removed and the lines stay.
     */
    public void deletePrices (IAccPriceListLine priceListLine, ArrayList priceTypeCodes) throws PricingAdminException {
        if (priceTypeCodes == null)
            throw new PricingAdminException ("deletePrices parameter priceTypeCodes cannot be null.");

        try {
            PriceLineOnlyListBean plBean = (PriceLineOnlyListBean) OMWrapper.getObject (PriceLineOnlyListBean.class);
            IDsQuery q = QueryHelper.newWhereClause ("PriceListKey", DsQueryOperators.EQUALS, priceListLine.getPriceListKey());
            q = QueryHelper.addWhereClause (q, DsQueryOperators.AND, "SKU", DsQueryOperators.EQUALS, priceListLine.getSKU());
            q = QueryHelper.addWhereClause (q, DsQueryOperators.AND, "StartDate", DsQueryOperators.EQUALS, priceListLine.getStartDate());
            q = QueryHelper.addWhereClause (q, DsQueryOperators.AND, "EndDate", DsQueryOperators.EQUALS, priceListLine.getEndDate());
            q = QueryHelper.addWhereClause (q, DsQueryOperators.AND, "SupplierID", DsQueryOperators.EQUALS, priceListLine.getSupplierID());

            IPriceTypeHelper pTypeHelper = (IPriceTypeHelper) OMWrapper.getObject (IPriceTypeHelper.class);
            DataContext context = new DataContext ();
            // Both limits are set to -1 here, unlike the preference-driven limits used by the list
            // queries.
            context.setMaxResults (-1);
            context.setNumPerPage (-1);
            plBean.restore (context, q);

            LOG.debug("PriceLines.deletePrices method about to request event creation");
            PricingEventProducer eventProd = new PricingEventProducer();
            // The event is raised before any deletion, while the bean still holds the matched
            // rows.
            eventProd.createProductPricingModifiedEvent(plBean);

            if (pTypeHelper.isOneTimePriceIncluded (priceTypeCodes)) {
            	// A null type list is passed so that auxiliary prices of every type go before
            	// their lines are erased.
            	deleteAuxPricesForPriceLineOnlyList (plBean, null);
                plBean.erase ();
				// persist follows erase on the same bean, after the auxiliary rows have already
				// been deleted.
				plBean.persist();
			} else {
            	deleteAuxPricesForPriceLineOnlyList (plBean, priceTypeCodes);
            }

        } catch (ICCException icce) {
            throw new PricingAdminException (icce);
        }
    }

    /**
     * Collects the PriceListLineKey of each bean in the list and deletes their auxiliary prices in
     * one call. PricingAdminException is wrapped as ICCException so that deletePrices' own catch
     * rewraps it.
     */
    protected void deleteAuxPricesForPriceLineOnlyList (PriceLineOnlyListBean prices, ArrayList priceTypeCodes) throws ICCException {
        ArrayList keyList = new ArrayList();
        ListIterator iter = prices.getIterator();
        while (iter.hasNext()) {
            PriceLineOnlyBean bean = (PriceLineOnlyBean) iter.next();
            keyList.add (bean.getPriceListLineKey());
        }

        try {
        IAuxiliaryPrices api = (IAuxiliaryPrices) OMWrapper.getObject (IAuxiliaryPrices.class);
        api.deleteAuxiliaryPrices (keyList, priceTypeCodes);
        } catch (PricingAdminException pe) {
            throw new ICCException (pe);
        }
    }

    /**
     * Returns true when at least one rule row for the price list and SKU has RuleType 1 or 2. A
     * null key or product returns false without running a query. Access checks are disabled for
     * this lookup.
     */
    public boolean areThereAnyConditionalRules (Long priceListKey, String productId) throws PricingAdminException {
        try {
            if (priceListKey == null || productId == null)
                return false;
            PriceLineRulesListBean plrBean = (PriceLineRulesListBean) OMWrapper.getObject (PriceLineRulesListBean.class);

            DataContext dc = new DataContext();
            dc.setMaxResults (-1);
            dc.setNumPerPage (-1);
            dc.disableAccessCheck ();

            IDsQuery q1 = QueryHelper.newWhereClause ("PriceListKey", DsQueryOperators.EQUALS, priceListKey);
            IDsQuery q2 = QueryHelper.newWhereClause ("SKU", DsQueryOperators.EQUALS, productId);
            q1 = QueryHelper.joinWhereClauses (q1, DsQueryOperators.AND, q2);
            q2 = QueryHelper.newWhereClause ("RuleType", DsQueryOperators.EQUALS, PRICING_RULE_TIERED);
            // The OR is built in its own clause q2 before being ANDed in, so the clause reads key
            // AND sku AND (type 1 OR type 2).
            q2 = QueryHelper.addWhereClause (q2, DsQueryOperators.OR, "RuleType", DsQueryOperators.EQUALS, PRICING_RULE_CONDITIONAL);
            q1 = QueryHelper.joinWhereClauses (q1, DsQueryOperators.AND, q2);
            plrBean.restore (dc, q1);

            if (plrBean.getCount() > 0)
                return true;
            return false;
        } catch (ICCException icce) {
            throw new PricingAdminException (icce);
        }
    }

    /**
     * Same test as the two-argument overload, but the start and end dates must also match exactly.
     * Only one row is fetched, since a count above zero is all that is needed.
     */
    public boolean areThereAnyConditionalRules (Long priceListKey, String productId, Timestamp startDate, Timestamp endDate) throws PricingAdminException {
        try {
            if (priceListKey == null || productId == null)
                return false;
            PriceLineRulesListBean plrBean = (PriceLineRulesListBean) OMWrapper.getObject (PriceLineRulesListBean.class);

            DataContext dc = new DataContext();
            dc.disableAccessCheck ();
            dc.setMaxResults (1);
            dc.setNumPerPage (1);

            IDsQuery q1 = QueryHelper.newWhereClause ("PriceListKey", DsQueryOperators.EQUALS, priceListKey);
            IDsQuery q2 = QueryHelper.newWhereClause ("SKU", DsQueryOperators.EQUALS, productId);
            q1 = QueryHelper.joinWhereClauses (q1, DsQueryOperators.AND, q2);
            q2 = QueryHelper.newWhereClause ("RuleType", DsQueryOperators.EQUALS, PRICING_RULE_TIERED);
            q2 = QueryHelper.addWhereClause (q2, DsQueryOperators.OR, "RuleType", DsQueryOperators.EQUALS, PRICING_RULE_CONDITIONAL);
            q1 = QueryHelper.joinWhereClauses (q1, DsQueryOperators.AND, q2);
            q1 = QueryHelper.addWhereClause (q1, DsQueryOperators.AND, "StartDate", DsQueryOperators.EQUALS, startDate);
            q1 = QueryHelper.addWhereClause (q1, DsQueryOperators.AND, "EndDate", DsQueryOperators.EQUALS, endDate);

            plrBean.restore (dc, q1);

            if (plrBean.getCount() > 0)
                return true;
            return false;
        } catch (ICCException icce) {
            throw new PricingAdminException (icce);
        }
    }


    /**
     * Matches SKU = sku AND RuleType = 0 AND PTypeCode = the one-time price type.
     */
    protected IDsQuery getQueryForPrimaryPricesBySKU (String sku) {
        IDsQuery q = QueryHelper.newWhereClause ("SKU", DsQueryOperators.EQUALS, sku);
        q = QueryHelper.addWhereClause (q, DsQueryOperators.AND, "RuleType", DsQueryOperators.EQUALS, PRICING_RULE_PRIMARY);
        q = QueryHelper.addWhereClause (q, DsQueryOperators.AND, "PTypeCode", DsQueryOperators.EQUALS, PricingAdminConstants.PRICE_TYPE_ONE_TIME_PRICE);
        return q;
    }

    /**
     * Uses LEFT_OUTER_EQUALS for SKU, RuleType and PTypeCode. When bAll is false, it adds
     * PriceListLineKey = null, so only rows without a joined price line for this SKU remain.
     */
    protected IDsQuery getQueryForUnassignedBySKU (String sku, boolean bAll) {
        IDsQuery q = QueryHelper.newWhereClause ("SKU", DsQueryOperators.LEFT_OUTER_EQUALS, sku);
        q = QueryHelper.addWhereClause (q, DsQueryOperators.AND, "RuleType", DsQueryOperators.LEFT_OUTER_EQUALS, PRICING_RULE_PRIMARY);
        if (! bAll)
            q = QueryHelper.addWhereClause (q, DsQueryOperators.AND, "PriceListLineKey", DsQueryOperators.EQUALS, null);
        q = QueryHelper.addWhereClause (q, DsQueryOperators.AND, "PTypeCode", DsQueryOperators.LEFT_OUTER_EQUALS, PricingAdminConstants.PRICE_TYPE_ONE_TIME_PRICE);
        return q;
    }

    /**
     * Checks the pricing-specific priceListLinePageSize first, then Application.pageSize, then
     * falls back to 25. For example, a value of "abc" fails to parse and yields 25.
     */
    private int getPageSize () {
        String pageSizeString = LegacyPreferences.getString ("BusinessRule.C3_Pricing.priceListLinePageSize");

        if (pageSizeString == null || pageSizeString.length() == 0)
            pageSizeString = LegacyPreferences.getString ("Application.pageSize");

        if (pageSizeString == null || pageSizeString.length() <= 0)
            return DEFAULT_PAGINATION_LENGTH;

        try {
            Integer iPageSize = new Integer (pageSizeString);
            int paginationSize = iPageSize.intValue();
            return paginationSize;
        } catch (NumberFormatException e) {}

        return DEFAULT_PAGINATION_LENGTH;
    }

    /**
     * Unlike getPageSize, this does not test for an empty string; "" fails the Integer parse and
     * ends at the 500 fallback through the catch.
     */
    private int getMaxResultsSize () {
        String maxResults = LegacyPreferences.getString ("BusinessRule.C3_Pricing.pricingAdminMaxRecordCount");
        if (maxResults == null)
            return DEFAULT_MAXRESULTS_SIZE;

        try {
            Integer imaxSize = new Integer (maxResults);
            int maxSize = imaxSize.intValue();
            return maxSize;
        } catch (NumberFormatException e) {}

        return DEFAULT_MAXRESULTS_SIZE;
    }

    /**
     * Builds one StorefrontKey clause against a list of keys. For example, current storefront 10
     * with immediate children 11 and 12 gives StorefrontKey EQUALS [10, 11, 12]. The child keys
     * are requested with refresh set to false.
     */
    protected IDsQuery getStorefrontsQuery () throws ICCException {
        ArrayList storefrontKeys = new ArrayList ();
        Long currentStorefrontKey = StorefrontContext.getStorefrontContext().getCurrentStorefrontKey();
        storefrontKeys.add (currentStorefrontKey);
        IStorefrontAPI iStorefrontAPI = (IStorefrontAPI)OMWrapper.getObject(IStorefrontAPI.class);
        boolean refresh = false;
        Set immChildStorefronts = iStorefrontAPI.getImmediateChildStorefontKeys(refresh);
        storefrontKeys.addAll (immChildStorefronts);
        IDsQuery storefrontsQuery = QueryHelper.newWhereClause ("StorefrontKey", DsQueryOperators.EQUALS, storefrontKeys);
        return storefrontsQuery;
    }

}
