package com.selnolia.apps.pricingMgr.pricingAdmin.bizAPI;

import com.selnolia.api.apps.appUtils.FormattingUtils;
import com.selnolia.api.apps.pricingMgr.IAuxiliaryPrices;
import com.selnolia.api.apps.pricingMgr.IPriceType;
import com.selnolia.api.apps.pricingMgr.IPriceTypeHelper;
import com.selnolia.api.apps.pricingMgr.PriceItemKey;
import com.selnolia.api.apps.pricingMgr.pricingAdmin.DuplicatePriceLineEffectivityException;
import com.selnolia.api.apps.pricingMgr.pricingAdmin.IPriceListLines;
import com.selnolia.api.apps.pricingMgr.pricingAdmin.IPricingEventProducer;
import com.selnolia.api.apps.pricingMgr.pricingAdmin.PricingAdminConstants;
import com.selnolia.api.apps.pricingMgr.pricingAdmin.PricingAdminException;
import com.selnolia.api.appservices.productService.util.NameResolutionServiceManager;
import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.dataservices.DsQueryOperators;
import com.selnolia.api.dataservices.IData;
import com.selnolia.api.dataservices.IDataList;
import com.selnolia.api.dataservices.IDsQuery;
import com.selnolia.api.dataservices.NoDataFoundException;
import com.selnolia.api.dataservices.Query;
import com.selnolia.api.dataservices.QueryField;
import com.selnolia.api.dataservices.QueryHelper;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.i18nbase.SelnoliaI18N;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.api.preferences.LegacyPreferences;
import com.selnolia.apps.pricingMgr.pmSelnolia.blc.PricingRuleSetGet;
import com.selnolia.apps.pricingMgr.pmSelnolia.core.PricingRule;
import com.selnolia.apps.pricingMgr.pmSelnolia.core.PricingRuleEngine;
import com.selnolia.apps.pricingMgr.pricingEngine.bizAPI.PricingRuleConstantUndefinedException;
import com.selnolia.apps.pricingMgr.pricingEngine.bizAPI.PricingRuleException;
import com.selnolia.apps.pricingMgr.pricingEngine.bizAPI.PricingRuleVariableUndefinedException;
import com.selnolia.bean.simple.AuxPriceLineBean;
import com.selnolia.bean.simple.AuxPriceLineListBean;
import com.selnolia.bean.simple.BatchUpdatePriceListBean;
import com.selnolia.bean.simple.DeletePriceListLinesBean;
import com.selnolia.bean.simple.IRdPriceLineRulesList;
import com.selnolia.bean.simple.PriceLineAllTypesBean;
import com.selnolia.bean.simple.PriceLineAllTypesListBean;
import com.selnolia.bean.simple.PriceLineBean;
import com.selnolia.bean.simple.PriceLineListBean;
import com.selnolia.bean.simple.PriceLineOnlyBean;
import com.selnolia.bean.simple.PriceLineOnlyListBean;
import com.selnolia.bean.simple.PriceLineRulesListBean;
import com.selnolia.bean.simple.PriceListLineBean;
import com.selnolia.bean.simple.PricingRuleSetBean;
import com.selnolia.bean.simple.PricingRuleSetListBean;
import com.selnolia.dcm.core.SelnoliaAppEnv;
import com.selnolia.reference.apps.pricingMgr.pricingAdmin.bean.PriceLinesBean;

import java.io.PrintWriter;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.ListIterator;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Administrative access to price list lines: paged and filtered reads of primary, tiered and
 * conditional lines, batch update and delete, cloning, effectivity-date changes and a
 * tab-separated text export. Rule type 0 is primary, 1 tiered and 2 conditional, both in the
 * constants below and in the literals used elsewhere. The instance keeps a mutable schemaName, so
 * one instance carries state between calls.
 */
public class PriceListLines implements IPriceListLines {

    private static final Logger LOG = LogManager.getLogger(PriceListLines.class);

    protected static final int DEFAULT_PAGINATION_LENGTH = 25;
    protected static final int DEFAULT_MAXRESULTS_SIZE = 500;
    protected static final String WILD_CARD = "*";
    protected static final String NAMING_SERVICE = "CategoryName";
    protected static final int START_PAGE = 1;
    protected static final Long PRICING_RULE_PRIMARY = new Long(0);
    protected static final Long PRICING_RULE_TIERED = new Long(1);
    protected static final Long PRICING_RULE_CONDITIONAL = new Long(2);
    protected static final String ALL_PRICES_CACHE_ID = "All_Prices";
    protected static final String ALL_PRICES_BY_SKU_CACHE_ID = "All_Prices_By_SKU";
    protected static String PRICING_ADMIN_RESOURCE_BUNDLE = "com.selnolia.reference.apps.pricingMgr.pricingAdmin.PricingAdminResourceBundle";
    protected ResourceBundle rb = SelnoliaI18N.getBundle(PRICING_ADMIN_RESOURCE_BUNDLE);
    /**
     * Every read that calls getSchemaName() uses this schema.
     * getInsertablePriceListLinesByCategory and getInsertablePriceListLinesBySKU read with the
     * ProductXPriceLine schema and leave this one as it is.
     */
    protected String schemaName = "com.selnolia.bean.simple.PriceLineListBean";
    // Constants for the export to text file
    protected static final String SEPARATOR = "\t";
    protected static final String DELIMETER = ",";
    protected static final int LINE_LENGTH = 232;

    @Override
    public PriceLinesBean getPagedPrimaryPrices(int pageNum) throws PricingAdminException {
        PriceLinesBean plBean = null;
        try {
            plBean = (PriceLinesBean) OMWrapper.getObject(PriceLinesBean.class);
            // Reads a page from the cache filled by an earlier paginated restore, using this
            // instance's schema. No query is run.
            plBean.setSchemaName(getSchemaName());
            IDataList listBean = plBean.getListBean();
            // paginating using cache.
            listBean.restoreFromCache(pageNum);
        } catch (ICCException icce) {
            throw new PricingAdminException(icce);
        }
        return plBean;
    }

    /**
     * Get all primary prices for a price list
     * 
     * @param priceListKey unique PriceListKey
     * @return PriceLinesBean of primary prices for the price list
     * @exception PricingAdminException on failure to perform operation
     */
    public PriceLinesBean getPrimaryPrices(Long priceListKey) throws PricingAdminException {
        PriceLinesBean plBean = null;
        try {
            plBean = (PriceLinesBean) OMWrapper.getObject(PriceLinesBean.class);
            plBean.setSchemaName(getSchemaName());
            IData listBean = plBean.getListBean();
            boolean primaryOnly = true;
            boolean useWildCard = true;
            IDsQuery dq = getQueryBySKU(priceListKey, null, useWildCard, primaryOnly);
            DataContext context = new DataContext();
            context.setNumPerPage(getPageSize());
            context.setMaxResults(getMaxResultsSize());
            context.setAlwaysPaginate();
            listBean.restore(context, dq);
        } catch (ICCException icce) {
            throw new PricingAdminException(icce);
        }
        return plBean;
    }

    /**
     * Get the Primary Prices given an exact SKU.
     * 
     * @param priceListKey unique PriceListKey
     * @param sku String of SKU (this does not support wildcard "*" character)
     * @return PriceLinesBean
     * @exception PricingAdminException on failure to perform operation
     */
    public PriceLinesBean getPrimaryPricesBySKU(Long priceListKey, String sku) throws PricingAdminException {
        return getPrimaryPricesBySKU(priceListKey, sku, null, false);
    }

    /**
     * Get the Primary Prices given an exact SKU.
     * 
     * @param priceListKey unique PriceListKey
     * @param sku String of SKU (this does not support wildcard "*" character)
     * @param sortBy String of field to sort against
     * @param ascending boolean value for sort direction (true=ascending, false=descending)
     * @param schemaName String name of schemaName to use
     * @return PriceLinesBean
     * @exception PricingAdminException on failure to perform operation
     */
    @Override
    public PriceLinesBean getPrimaryPricesBySKU(Long priceListKey, String sku, String sortBy, boolean ascending, String schemaName) throws PricingAdminException {
        PriceLinesBean plBean = null;
        try {
            plBean = (PriceLinesBean) OMWrapper.getObject(PriceLinesBean.class);
            plBean.setSchemaName(schemaName);
            IDataList listBean = plBean.getListBean();
            boolean primaryOnly = true;
            // No wildcard is added, so each comma-separated token must equal the stored SKU.
            boolean useWildCard = false;
            IDsQuery dq = getQueryBySKU(priceListKey, sku, useWildCard, primaryOnly);
            DataContext context = new DataContext();
            context.setNumPerPage(getPageSize());
            context.setMaxResults(getMaxResultsSize());
            context.setAlwaysPaginate();
            // The caller's sort key goes in front, and EndDate and then PTypeCode are appended as
            // tie-breakers.
            if (sortBy != null) {
                listBean.insertSort(sortBy, ascending);
            }
            listBean.addSort("EndDate", true);
            listBean.addSort("PTypeCode", true);
            listBean.restore(context, dq);
        } catch (ICCException icce) {
            throw new PricingAdminException(icce);
        }
        return plBean;
    }

    /**
     * Get the Primary Prices given a price priority.
     * 
     * @param priceListKey unique PriceListKey
     * @param priorities the list of priorities Id (Long)
     * @param sortBy String of field to sort against
     * @param ascending boolean value for sort direction (true=ascending, false=descending)
     * @param schemaName String name of schemaName to use
     * @return PriceLinesBean
     * @exception PricingAdminException on failure to perform operation
     */
    @Override
    public PriceLinesBean getPrimaryPricesByPriority(Long priceListKey, ArrayList priorities, String sortBy, boolean ascending, String schemaName) throws PricingAdminException {
        PriceLinesBean plBean = null;
        try {
            plBean = (PriceLinesBean) OMWrapper.getObject(PriceLinesBean.class);
            plBean.setSchemaName(schemaName);
            IDataList listBean = plBean.getListBean();
            boolean primaryOnly = true;
            IDsQuery dq = getQueryByPriority(priceListKey, priorities, primaryOnly);
            DataContext context = new DataContext();
            context.setNumPerPage(getPageSize());
            context.setMaxResults(getMaxResultsSize());
            context.setAlwaysPaginate();
            if (sortBy != null) {
                listBean.insertSort(sortBy, ascending);
            }
            listBean.addSort("EndDate", true);
            listBean.addSort("PTypeCode", true);
            listBean.restore(context, dq);
        } catch (ICCException icce) {
            throw new PricingAdminException(icce);
        }
        return plBean;
    }

    /**
     * Get the Primary Prices given an exact SKU.
     * 
     * @param priceListKey unique PriceListKey
     * @param sku String of SKU (this does not support wildcard "*" character)
     * @param sortBy String of field to sort against
     * @param ascending boolean value for sort direction (true=ascending, false=descending)
     * @return PriceLinesBean
     * @exception PricingAdminException on failure to perform operation
     */
    public PriceLinesBean getPrimaryPricesBySKU(Long priceListKey, String sku, String sortBy, boolean ascending) throws PricingAdminException {
        return getPrimaryPricesBySKU(priceListKey, sku, sortBy, ascending, getSchemaName());
    }

    /**
     * Get the primary prices for items that belong to the given product category. Note, this does not count up the product subcategories,
     * so, if a user wants to get all prices in the products for a specific category, then the categoryId must include all
     * products.(parent->children->etc)
     * 
     * @param priceListKey unique PriceListKey
     * @param categoryName String name of category
     * @return PriceLinesBean
     * @exception PricingAdminException on failure to perform operation
     */
    public PriceLinesBean getPrimaryPricesByCategory(Long priceListKey, String categoryName) throws PricingAdminException {
        return getPrimaryPricesByCategory(priceListKey, categoryName, null, false);
    }

    /**
     * Get the primary prices for items that belong to the given product category. Note, this does not count up the product subcategories,
     * so, if a user wants to get all prices in the products for a specific category, then the categoryId must include all
     * products.(parent->children->etc)
     * 
     * @param priceListKey unique PriceListKey
     * @param CategoryName String name of category
     * @param sortBy String of field to sort against
     * @param ascending boolean value for sort direction (true=ascending, false=descending)
     * @return PriceLinesBean
     * @exception PricingAdminException on failure to perform operation
     */
    public PriceLinesBean getPrimaryPricesByCategory(Long priceListKey, String CategoryName, String sortBy, boolean ascending) throws PricingAdminException {
        // An unknown category name resolves to null and is reported as an invalid category rather
        // than producing an empty list.
        Long categoryId = getCategoryIdFromName(CategoryName);
        if (categoryId == null) {
            throw new PricingAdminException(rb.getString("CMGT_E_INVALID_PRODUCT_CATEGORY"));
        }
        return getPrimaryPricesByCategory(priceListKey, categoryId, sortBy, ascending);
    }

    /**
     * Get the primary prices for items that belong to the given product category. Note, this does not count up the product subcategories,
     * so, if a user wants to get all prices in the products for a specific category, then the categoryId must include all
     * products.(parent->children->etc)
     * 
     * @param priceListKey unique PriceListKey
     * @param categoryId Long identifier of category
     * @return PriceLinesBean
     * @exception PricingAdminException on failure to perform operation
     */
    public PriceLinesBean getPrimaryPricesByCategory(Long priceListKey, Long categoryId) throws PricingAdminException {
        return getPrimaryPricesByCategory(priceListKey, categoryId, null, false);
    }

    /**
     * Get the primary prices for items that belong to the given product category. Note, this does not count up the product subcategories,
     * so, if a user wants to get all prices in the products for a specific category, then the categoryId must include all
     * products.(parent->children->etc)
     * 
     * @param priceListKey unique PriceListKey
     * @param categoryId Long identifier of category
     * @param sortBy String of field to sort against
     * @param ascending boolean value for sort direction (true=ascending, false=descending)
     * @return PriceLinesBean
     * @exception PricingAdminException on failure to perform operation
     */
    @Override
    public PriceLinesBean getPrimaryPricesByCategory(Long priceListKey, Long categoryId, String sortBy, boolean ascending) throws PricingAdminException {
        PriceLinesBean plBean = null;
        try {
            plBean = (PriceLinesBean) OMWrapper.getObject(PriceLinesBean.class);
            plBean.setSchemaName(getSchemaName());
            IDataList listBean = plBean.getListBean();
            IDsQuery q = getQueryByCategory(priceListKey, categoryId);
            DataContext context = new DataContext();
            context.setNumPerPage(getPageSize());
            context.setMaxResults(getMaxResultsSize());
            context.setAlwaysPaginate();
            if (sortBy != null) {
                listBean.insertSort(sortBy, ascending);
            }
            listBean.restore(context, q);
        } catch (ICCException icce) {
            throw new PricingAdminException(icce);
        }
        return plBean;
    }

    /**
     * Get all pages of the prices for items that belong to the given product category. Note, this does not count up the product
     * subcategories, so, if a user wants to get all prices in the products for a specific category, then the categoryId must
     * include all products.(parent->children->etc)
     * 
     * @param priceListKey unique PriceListKey
     * @param CategoryName String name of category
     * @param bPagination boolean value (true to activate pagination)
     * @return PriceLinesBean
     * @exception PricingAdminException on failure to perform operation
     */
    public PriceLinesBean getPricesByCategory(Long priceListKey, String CategoryName, boolean bPagination) throws PricingAdminException {
        NameResolutionServiceManager manager = NameResolutionServiceManager.getInstance();
        Long categoryId = (Long) manager.getKeyFromName(NAMING_SERVICE, CategoryName);
        if (categoryId == null) {
            throw new PricingAdminException(rb.getString("CMGT_E_INVALID_PRODUCT_CATEGORY"));
        }
        return getPricesByCategory(priceListKey, categoryId, bPagination);
    }

    /**
     * Get all pages of the prices for items that belong to the given product category. Note, this does not count up the product
     * subcategories, so, if a user wants to get all prices in the products for a specific category, then the categoryId must
     * include all products.(parent->children->etc)
     * 
     * @param priceListKey unique PriceListKey
     * @param categoryId Long identifier of category
     * @param bPagination boolean value (true to activate pagination)
     * @return PriceLinesBean
     * @exception PricingAdminException on failure to perform operation
     */
    public PriceLinesBean getPricesByCategory(Long priceListKey, Long categoryId, boolean bPagination) throws PricingAdminException {
        PriceLinesBean plBean = null;
        try {
            plBean = (PriceLinesBean) OMWrapper.getObject(PriceLinesBean.class);
            plBean.setSchemaName(getSchemaName());
            IDataList listBean = plBean.getListBean();
            IDsQuery q = getQueryByCategory(priceListKey, categoryId);
            DataContext context = new DataContext();
            // With bPagination false, the page size is -1 and neither a result cap nor forced
            // pagination is set. updatePricesByCategory relies on this to see every line in the
            // category.
            if (bPagination) {
                context.setNumPerPage(getPageSize());
                context.setMaxResults(getMaxResultsSize());
                context.setAlwaysPaginate();
            } else {
                context.setNumPerPage(-1);
            }
            listBean.restore(context, q);
        } catch (ICCException icce) {
            throw new PricingAdminException(icce);
        }
        return plBean;
    }

    /**
     * Get tiered prices for a SKU and price list
     * 
     * @param priceListKey unique PriceListKey
     * @param sku String of SKU (this does not support wildcard "*" character)
     * @return PriceLineOnlyListBean
     * @exception PricingAdminException on failure to perform operation
     */
    @Override
    public PriceLineOnlyListBean getTieredPrices(Long priceListKey, String sku) throws PricingAdminException {
        PriceLineOnlyListBean plBean = null;
        try {
            plBean = (PriceLineOnlyListBean) OMWrapper.getObject(PriceLineOnlyListBean.class);
            IDsQuery q = getQueryForTieredPrices(priceListKey, sku);
            DataContext context = new DataContext();
            // The query returns primary and tiered rows. Sorting by RuleType and then RuleVariable
            // puts the primary line (0) first, followed by the tiers in order of their
            // from-quantity.
            plBean.insertSort("RuleType", true);
            plBean.addSort("RuleVariable", true);
            plBean.restore(context, q);
        } catch (ICCException icce) {
            throw new PricingAdminException(icce);
        }
        return plBean;
    }

    /**
     * Get tiered prices for a SKU, price list, and effectivity dates
     * 
     * @param priceListKey unique PriceListKey
     * @param sku String of SKU (this does not support wildcard "*" character)
     * @param startDate the start date of the price line
     * @param endDate the end date of the price line
     * @return PriceLineOnlyListBean
     * @exception PricingAdminException on failure to perform operation
     */
    public PriceLineOnlyListBean getTieredPrices(Long priceListKey, String sku, Timestamp startDate, Timestamp endDate) throws PricingAdminException {
        return getTieredPrices(priceListKey, sku, startDate, endDate, null);
    }

    /**
     * Get tiered prices for a SKU, price list, and effectivity date & supplier
     * 
     * @param priceListKey unique Price List identifier
     * @param sku String of SKU (this does not support wildcard "*" character)
     * @param startDate the start date of the price line
     * @param endDate the end date of the price line
     * @param supplierID the supplier identifier for this price line.
     * @return PriceLineOnlyListBean
     * @exception PricingAdminException on failure to perform operation
     */
    @Override
    public PriceLineOnlyListBean getTieredPrices(Long priceListKey, String sku, Timestamp startDate, Timestamp endDate, Long supplierID) throws PricingAdminException {
        PriceLineOnlyListBean plBean = null;
        try {
            plBean = (PriceLineOnlyListBean) OMWrapper.getObject(PriceLineOnlyListBean.class);
            IDsQuery q = getQueryForTieredPrices(priceListKey, sku, startDate, endDate, supplierID);
            DataContext context = new DataContext();
            plBean.insertSort("RuleType", true);
            plBean.addSort("RuleVariable", true);
            plBean.restore(context, q);
        } catch (ICCException icce) {
            throw new PricingAdminException(icce);
        }
        return plBean;
    }

    /**
     * Get conditional prices for a SKU and price list
     * 
     * @param priceListKey unique PriceListKey
     * @param sku String of SKU (this does not support wildcard "*" character)
     * @return PriceLinesBean
     * @exception PricingAdminException on failure to perform operation
     */
    public PriceLinesBean getConditionalPrices(Long priceListKey, String sku) throws PricingAdminException {
        PriceLinesBean plBean = null;
        try {
            plBean = (PriceLinesBean) OMWrapper.getObject(PriceLinesBean.class);
            plBean.setSchemaName(getSchemaName());
            IData listBean = plBean.getListBean();
            Query q = getQueryForConditionalPrices(priceListKey, sku);
            // This query is built with the older Query API and converted against the list bean
            // before the restore.
            IDsQuery dq = q.prepareDsQuery(listBean);
            DataContext context = new DataContext();
            listBean.restore(context, dq);
        } catch (ICCException icce) {
            throw new PricingAdminException(icce);
        }
        return plBean;
    }

    /**
     * Update all prices for items that belong to the product category that is specified.
     * 
     * @param priceListKey unique PriceListKey
     * @param categoryId Long identifier of category
     * @param listPrice price to apply as new list price (ignored if null or less than zero)
     * @param pctDiscount percent to use for percent discount (ignored if null)
     * @param absDiscount amount to use for absolute discount (ignored if null)
     * @exception PricingAdminException on failure to perform operation
     */
    public void updatePricesByCategory(Long priceListKey, Long categoryId, Double listPrice, Double pctDiscount, Double absDiscount) throws PricingAdminException {
        // The whole category is read without pagination, so every primary line is updated, not
        // only the first page.
        PriceLinesBean plBean = getPricesByCategory(priceListKey, categoryId, false);
        if (plBean == null) {
            throw new PricingAdminException(rb.getString("CMGT_E_NO_PRODUCTS_IN_CATEGORY"));
        }
        BigDecimal bdData = null;
        ArrayList skuList = new ArrayList();
        Timestamp currentTime = new Timestamp(new Date().getTime());
        try {
            ListIterator li = plBean.getListIterator();
            while (li.hasNext()) {
                PriceLineBean priceLine = (PriceLineBean) li.next();
                // A negative list price leaves the stored list price alone. Any non-null discount,
                // zero included, replaces the stored value.
                if (listPrice != null && listPrice.doubleValue() >= 0) {
                    bdData = new BigDecimal(listPrice.doubleValue());
                    priceLine.setUnitListPrice(bdData);
                }
                if (pctDiscount != null) {
                    bdData = new BigDecimal(pctDiscount.doubleValue());
                    priceLine.setDiscount(bdData);
                }
                if (absDiscount != null) {
                    bdData = new BigDecimal(absDiscount.doubleValue());
                    priceLine.setPriceDifference(bdData);
                }
                // The new values are already set at this point, so lines outside their effective
                // window are still persisted. They are only left out of the SKU list that drives
                // the pricing event.
                Timestamp lineStartDate = priceLine.getStartDate();
                Timestamp lineEndDate = priceLine.getEndDate();
                // A null start or end counts as open. Example: a line that ended yesterday is
                // updated but not announced.
                if ((lineStartDate != null && currentTime.compareTo(lineStartDate) < 0) || (lineEndDate != null && currentTime.compareTo(lineEndDate) > 0)) {
                    continue;
                }
                skuList.add(priceLine.getSKU());
            }
            plBean.persist();
            if (skuList.size() > 0) {
                IPricingEventProducer eventProd = (IPricingEventProducer) OMWrapper.getObject(IPricingEventProducer.class);
                eventProd.createProductPricingModifiedEvent(skuList, priceListKey);
            }
        } catch (ICCException icce) {
            throw new PricingAdminException(icce);
        }
    }

    /**
     * Get all items from a price list
     * 
     * @param priceListKey unique PriceListKey
     * @return PriceLineAllTypesListBean of all prices for the price list
     * @exception PricingAdminException on failure to perform operation
     */
    public PriceLineAllTypesListBean getAllPrices(Long priceListKey) throws PricingAdminException {
        PriceLineAllTypesListBean plBean = null;
        try {
            plBean = (PriceLineAllTypesListBean) OMWrapper.getObject(PriceLineAllTypesListBean.class);
            IDsQuery dq = QueryHelper.newWhereClause("PriceListKey", DsQueryOperators.EQUALS, priceListKey);
            DataContext context = new DataContext();
            // There is no result cap, so an export covers the whole price list.
            context.setMaxResults(-1);
            context.setNumPerPage(getPageSize());
            // The cache id must match the one in getAllPagedPrices, which reads later pages of
            // this result from the cache.
            context.setCacheId(ALL_PRICES_CACHE_ID);
            context.setAlwaysPaginate();
            plBean.restore(context, dq);
        } catch (ICCException icce) {
            throw new PricingAdminException(icce);
        }
        return plBean;
    }

    /**
     * Get all items from a price list
     * 
     * @param priceListKey (Long)
     * @param sku String list of skus (each SKU is surrounded with the wildcard "*" character)
     * @param sortBy String representation of sort field
     * @param ascending boolean (true for ascending, false for descending)
     * @return PriceLinesBean
     * @exception PricingAdminException on failure to perform operation
     */
    public PriceLinesBean getAllPricesBySKU(Long priceListKey, String sku, String sortBy, boolean ascending) throws PricingAdminException {
        PriceLinesBean plBean = null;
        try {
            plBean = (PriceLinesBean) OMWrapper.getObject(PriceLinesBean.class);
            plBean.setSchemaName(getSchemaName());
            IDataList listBean = plBean.getListBean();
            boolean primaryOnly = false;
            // Each SKU token is wrapped in wildcards and all rule types are returned. No
            // pagination settings are applied here.
            boolean useWildCard = true;
            IDsQuery dq = getQueryBySKU(priceListKey, sku, useWildCard, primaryOnly);
            DataContext context = new DataContext();
            if (sortBy != null) {
                listBean.insertSort(sortBy, ascending);
            }
            listBean.restore(context, dq);
        } catch (ICCException icce) {
            throw new PricingAdminException(icce);
        }
        return plBean;
    }

    /**
     * Get a page of all items from a price list
     * 
     * @param pageNum page number to fetch
     * @return PriceLineAllTypesListBean of all prices for the price list
     * @exception PricingAdminException on failure to perform operation
     */
    public PriceLineAllTypesListBean getAllPagedPrices(int pageNum) throws PricingAdminException {
        PriceLineAllTypesListBean plBean = null;
        try {
            plBean = (PriceLineAllTypesListBean) OMWrapper.getObject(PriceLineAllTypesListBean.class);
            DataContext context = new DataContext();
            context.setCacheId(ALL_PRICES_CACHE_ID);
            plBean.setDataContext(context);
            plBean.restoreFromCache(pageNum);
        } catch (ICCException icce) {
            throw new PricingAdminException(icce);
        }
        return plBean;
    }

    @Override
    public Long getCategoryIdFromName(String CategoryName) {
        NameResolutionServiceManager manager = NameResolutionServiceManager.getInstance();
        Long categoryId = (Long) manager.getKeyFromName(NAMING_SERVICE, CategoryName);
        return categoryId;
    }

    public String getSchemaName() {
        return schemaName;
    }

    @Override
    public void setSchemaName(String schemaName) {
        this.schemaName = schemaName;
    }

    /*********************************** Private Class Methods **********************************************/

    /**
     * Construct a Query object for a specific SKU or a list of SKUs in a comma separated String. First builds a query using
     * the primary key of priceListKey. Then, constructs the sku list (allows use of wildcard). Then, if primaryOnly is true,
     * adds the rule type.
     * 
     * @param priceListKey unique PriceListKey
     * @param sku String of SKU or comma separated list of SKUs
     * @param useWildCard true to surround each SKU with the wildcard "*" character
     * @param primaryOnly boolean value - true results in only primary prices being returned
     * @return Query object built using the parameters specified.
     */
    private IDsQuery getQueryBySKU(Long priceListKey, String sku, boolean useWildCard, boolean primaryOnly) {
        // sku is a comma-separated list. Each token is trimmed and, when useWildCard is set,
        // wrapped as "*token*". Example: "A1, B2" gives the SKU terms "*A1*" and "*B2*", which are
        // grouped and then joined to the price-list clause. A null sku, or one with no tokens such
        // as ",", adds no SKU condition, so the whole price list matches.
        IDsQuery q = QueryHelper.newWhereClause("PriceListKey", DsQueryOperators.EQUALS, priceListKey);
        if (sku != null) {
            StringTokenizer st = new StringTokenizer(sku, DELIMETER);
            boolean first = true;
            IDsQuery q1 = null;
            while (st.hasMoreTokens()) {
                String sku1 = st.nextToken().trim();
                // To allow to use wildcard for item SKUs
                String skuValue = sku1;
                if (useWildCard) {
                    skuValue = WILD_CARD + sku1 + WILD_CARD;
                }
                if (first) {
                    first = false;
                    q1 = QueryHelper.newWhereClause("SKU", DsQueryOperators.EQUALS_IGNORE_CASE, skuValue);
                } else {
                    q1 = QueryHelper.addWhereClause(q1, DsQueryOperators.OR, "SKU", DsQueryOperators.EQUALS_IGNORE_CASE, skuValue);
                }
            }
            if (q1 != null) {
                q = QueryHelper.joinWhereClauses(q, DsQueryOperators.AND, q1);
            }
        }
        // The rule type filter is added last, outside the SKU group, so it applies to every SKU
        // term.
        if (primaryOnly) {
            q = QueryHelper.addWhereClause(q, DsQueryOperators.AND, "RuleType", DsQueryOperators.EQUALS, PRICING_RULE_PRIMARY);
        }
        return q;
    }

    /**
     * Construct a Query object for a list of price priorities. First builds a query using the primary key of priceListKey.
     * Then, constructs the price priority list. Then, if primaryOnly is true, adds the rule type.
     * 
     * @param priceListKey unique PriceListKey
     * @param priorities list of priority id ( Long)
     * @param primaryOnly boolean value - true results in only primary prices being returned
     * @return Query object built using the parameters specified.
     */
    private IDsQuery getQueryByPriority(Long priceListKey, ArrayList priorities, boolean primaryOnly) {
        IDsQuery q = QueryHelper.newWhereClause("PriceListKey", DsQueryOperators.EQUALS, priceListKey);
        if (priorities != null) {
            q = QueryHelper.addWhereClause(q, DsQueryOperators.AND, "PricePriority", DsQueryOperators.EQUALS, priorities);
        }
        if (primaryOnly) {
            q = QueryHelper.addWhereClause(q, DsQueryOperators.AND, "RuleType", DsQueryOperators.EQUALS, PRICING_RULE_PRIMARY);
        }
        return q;
    }

    /**
     * Each PriceItemKey contributes its own SKU and price list pair, so items from different price
     * lists can be checked in one query. The primary rule type and one-time price type filters are
     * added after the loop and apply to the whole combination. A null vector returns null.
     */
    private IDsQuery getQueryBySKUAndPricelist(Vector priceItemsVector, boolean useWildCard) {
        IDsQuery q = null;
        if (priceItemsVector != null) {
            ListIterator iter = priceItemsVector.listIterator();
            boolean first = true;
            IDsQuery q1 = null;
            while (iter.hasNext()) {
                PriceItemKey priceline = (PriceItemKey) iter.next();
                String sku1 = priceline.getSKU();
                // To allow to use wildcard for item SKUs
                String skuValue = sku1;
                if (useWildCard) {
                    skuValue = WILD_CARD + sku1 + WILD_CARD;
                }

                q1 = QueryHelper.newWhereClause("SKU", DsQueryOperators.EQUALS_IGNORE_CASE, skuValue);
                q1 = QueryHelper.addWhereClause(q1, DsQueryOperators.AND, "PriceListKey", DsQueryOperators.EQUALS, priceline.getPriceListKey());
                if (first) {
                    first = false;
                    q = q1;
                } else {
                    q = QueryHelper.joinWhereClauses(q, DsQueryOperators.OR, q1);
                }
            }
            q = QueryHelper.addWhereClause(q, DsQueryOperators.AND, "RuleType", DsQueryOperators.EQUALS, PRICING_RULE_PRIMARY);
            q = QueryHelper.addWhereClause(q, DsQueryOperators.AND, "PTypeCode", DsQueryOperators.EQUALS, PricingAdminConstants.PRICE_TYPE_ONE_TIME_PRICE);
        }
        return q;
    }

    /**
     * Construct a Query object for a specific CategoryId and priceListKey. Build a subquery on category to narrow down the
     * products. Finally, adds the primary rule type.
     * 
     * @param priceListKey unique PriceListKey
     * @param categoryId Long identifier of category
     * @return Query object built using the parameters specified.
     */
    private IDsQuery getQueryByCategory(Long priceListKey, Long categoryId) {
        IDsQuery q = QueryHelper.newWhereClause("PriceListKey", DsQueryOperators.EQUALS, priceListKey);
        IDsQuery sq = QueryHelper.newWhereClause("ProductCategoryKey", DsQueryOperators.EQUALS, categoryId);
        // Only direct members of the category match. The subquery maps SKU to
        // ProductCategoryXProduct.ProductID for this one category key.
        q = QueryHelper.addSubquery(q, DsQueryOperators.AND, "SKU", "ProductCategoryXProduct", "ProductID", sq);
        q = QueryHelper.addWhereClause(q, DsQueryOperators.AND, "RuleType", DsQueryOperators.EQUALS, PRICING_RULE_PRIMARY);
        return q;
    }

    private Query getQueryForAllByCategory(Long priceListKey, Long categoryId) {
        Vector fields = new Vector();
        // Query conditions based on the primary key
        QueryField qf = new QueryField("PriceListKey", 2, priceListKey);
        fields.addElement(qf);
        // This is the way to pass parameters to sub queryable attribute.
        qf = new QueryField("SubQueryId", categoryId);
        fields.addElement(qf);
        return new Query(fields);
    }

    private IDsQuery getQueryForTieredPrices(Long priceListKey, String sku) throws ICCException {
        IDsQuery q = QueryHelper.newWhereClause("PriceListKey", DsQueryOperators.EQUALS, priceListKey);
        q = QueryHelper.addWhereClause(q, DsQueryOperators.AND, "SKU", DsQueryOperators.EQUALS, sku);
        IDsQuery q1 = QueryHelper.newWhereClause("RuleType", DsQueryOperators.EQUALS, PRICING_RULE_PRIMARY);
        q1 = QueryHelper.addWhereClause(q1, DsQueryOperators.OR, "RuleType", DsQueryOperators.EQUALS, PRICING_RULE_TIERED);
        q = QueryHelper.joinWhereClauses(q, DsQueryOperators.AND, q1);
        return q;
    }

    private IDsQuery getQueryForTieredPrices(Long priceListKey, String sku, Timestamp startDate, Timestamp endDate) throws ICCException {
        IDsQuery q = QueryHelper.newWhereClause("PriceListKey", DsQueryOperators.EQUALS, priceListKey);
        q = QueryHelper.addWhereClause(q, DsQueryOperators.AND, "SKU", DsQueryOperators.EQUALS, sku);
        q = QueryHelper.addWhereClause(q, DsQueryOperators.AND, "StartDate", DsQueryOperators.EQUALS, startDate);
        q = QueryHelper.addWhereClause(q, DsQueryOperators.AND, "EndDate", DsQueryOperators.EQUALS, endDate);
        IDsQuery q1 = QueryHelper.newWhereClause("RuleType", DsQueryOperators.EQUALS, PRICING_RULE_PRIMARY);
        q1 = QueryHelper.addWhereClause(q1, DsQueryOperators.OR, "RuleType", DsQueryOperators.EQUALS, PRICING_RULE_TIERED);
        q = QueryHelper.joinWhereClauses(q, DsQueryOperators.AND, q1);
        return q;
    }

    private IDsQuery getQueryForTieredPrices(Long priceListKey, String sku, Timestamp startDate, Timestamp endDate, Long supplierID) throws ICCException {
        IDsQuery q = QueryHelper.newWhereClause("PriceListKey", DsQueryOperators.EQUALS, priceListKey);
        q = QueryHelper.addWhereClause(q, DsQueryOperators.AND, "SKU", DsQueryOperators.EQUALS, sku);
        q = QueryHelper.addWhereClause(q, DsQueryOperators.AND, "StartDate", DsQueryOperators.EQUALS, startDate);
        q = QueryHelper.addWhereClause(q, DsQueryOperators.AND, "EndDate", DsQueryOperators.EQUALS, endDate);
        q = QueryHelper.addWhereClause(q, DsQueryOperators.AND, "SupplierID", DsQueryOperators.EQUALS, supplierID);
        IDsQuery q1 = QueryHelper.newWhereClause("RuleType", DsQueryOperators.EQUALS, PRICING_RULE_PRIMARY);
        q1 = QueryHelper.addWhereClause(q1, DsQueryOperators.OR, "RuleType", DsQueryOperators.EQUALS, PRICING_RULE_TIERED);
        q = QueryHelper.joinWhereClauses(q, DsQueryOperators.AND, q1);
        return q;
    }

    /**
     * Builds a query on the price list and on the keys of all loaded pricing rules.
     */
    private Query getQueryForConditionalPrices(Long priceListKey, String sku) throws ICCException {
        Vector fields = new Vector();
        // Query conditions based on the primary key
        QueryField qf = new QueryField("PriceListKey", 2, priceListKey);
        fields.addElement(qf);
        if (sku != null) {
            qf = new QueryField("SKU", 2, sku);
            fields.addElement(qf);
        }
        // All loaded rule-set keys become one string value for RuleVariable, such as "4 OR 7".
        // When no rule set is loaded, no RuleVariable condition is added.
        PricingRuleSetListBean pricingRules = loadPricingRules();
        if (pricingRules.getCount() > 0) {
            ListIterator iterator = pricingRules.getIterator();
            StringBuffer s = new StringBuffer();
            boolean first = true;
            while (iterator.hasNext()) {
                PricingRuleSetBean ruleSet = (PricingRuleSetBean) iterator.next();
                String key = ruleSet.getRuleKey().toString();
                if (!first) {
                    s.append(" OR ");
                }
                s.append(key);
                first = false;
            }
            qf = new QueryField("RuleVariable", 2, s.toString());
            fields.addElement(qf);
        }
        return new Query(fields);
    }

    /**
     * Constructs a Query object for the tiered and conditional rules given a price list key and a vector of PriceItemKeys.
     * 
     */
    private IDsQuery getQueryForRules(Long priceListKey, Vector priceKeyVector) throws ICCException {
        // With priceListKey null, the query relies on the price list key inside each PriceItemKey.
        // With an empty vector, only the price-list and rule-type conditions remain, so every
        // tiered and conditional rule of the list matches. deleteRulesForSKUs then erases all of
        // them.
        IDsQuery q = null;
        if (priceListKey != null) {
            q = QueryHelper.newWhereClause("PriceListKey", DsQueryOperators.EQUALS, priceListKey);
        }
        IDsQuery q1 = null;
        if (priceKeyVector.size() > 0) {
            PriceItemKey key = (PriceItemKey) priceKeyVector.get(0);
            q1 = getQueryForPriceItemKey(key);
            for (int i = 1; i < priceKeyVector.size(); i++) {
                key = (PriceItemKey) priceKeyVector.get(i);
                q1 = QueryHelper.joinWhereClauses(q1, DsQueryOperators.OR, getQueryForPriceItemKey(key));
            }
            q = QueryHelper.joinWhereClauses(q, DsQueryOperators.AND, q1);
        }
        // The literals 1 and 2 are the tiered and conditional rule types, the values of
        // PRICING_RULE_TIERED and PRICING_RULE_CONDITIONAL.
        q1 = QueryHelper.newWhereClause("RuleType", DsQueryOperators.EQUALS, new Long(1L));
        q1 = QueryHelper.addWhereClause(q1, DsQueryOperators.OR, "RuleType", DsQueryOperators.EQUALS, new Long(2L));
        q = QueryHelper.joinWhereClauses(q, DsQueryOperators.AND, q1);
        return q;
    }

    /**
     * Constructs a Query object given a price key, whose fields may be used to build the query.
     * 
     */
    private IDsQuery getQueryForPriceItemKey(PriceItemKey priceKey) throws ICCException {
        // Start, end and supplier are always compared, even when null, so the key must carry the
        // exact stored values. The price list condition is added only when the key has one.
        IDsQuery q1 = QueryHelper.newWhereClause("SKU", DsQueryOperators.EQUALS, priceKey.getSKU());
        q1 = QueryHelper.addWhereClause(q1, DsQueryOperators.AND, "StartDate", DsQueryOperators.EQUALS, priceKey.getStartDate());
        q1 = QueryHelper.addWhereClause(q1, DsQueryOperators.AND, "EndDate", DsQueryOperators.EQUALS, priceKey.getEndDate());
        q1 = QueryHelper.addWhereClause(q1, DsQueryOperators.AND, "SupplierID", DsQueryOperators.EQUALS, priceKey.getSupplierID());
        Long priceListKey = priceKey.getPriceListKey();
        if (priceListKey != null) {
            q1 = QueryHelper.addWhereClause(q1, DsQueryOperators.AND, "PriceListKey", DsQueryOperators.EQUALS, priceListKey);
        }
        return q1;
    }

    /**
     * Constructs a Query object for the auxiliary prices given a price list key and a vector of PriceItemKeys.
     * 
     */
    private IDsQuery getQueryForAuxPrices(Long priceListKey, Vector priceKeyVector) throws ICCException {
        IDsQuery q = null;
        if (priceListKey != null) {
            q = QueryHelper.newWhereClause("PriceListKey", DsQueryOperators.EQUALS, priceListKey);
        }
        IDsQuery q1 = null;
        if (priceKeyVector.size() > 0) {
            PriceItemKey key = (PriceItemKey) priceKeyVector.get(0);
            q1 = getQueryForPriceItemKey(key);
            for (int i = 1; i < priceKeyVector.size(); i++) {
                key = (PriceItemKey) priceKeyVector.get(i);
                q1 = QueryHelper.joinWhereClauses(q1, DsQueryOperators.OR, getQueryForPriceItemKey(key));
            }
            q = QueryHelper.joinWhereClauses(q, DsQueryOperators.AND, q1);
        }
        // Key matching is the same as in getQueryForRules. Instead of a rule type filter,
        // PTypeCode is compared to the one-time code using GT, not the EQUALS used for the
        // other conditions.
        q1 = QueryHelper.newWhereClause("PTypeCode", DsQueryOperators.GT, PricingAdminConstants.PRICE_TYPE_ONE_TIME_PRICE);
        q = QueryHelper.joinWhereClauses(q, DsQueryOperators.AND, q1);
        return q;
    }

    /**
     * Use by the searching function to load the PricingRule Bean for translating the Rule Objects
     */
    protected PricingRuleSetListBean loadPricingRules() throws ICCException {
        PricingRuleSetGet ruleSet = (PricingRuleSetGet) OMWrapper.getObject(PricingRuleSetGet.class);
        return ruleSet.getRules();
    }

    public PriceLinesBean getInsertablePriceListLinesByCategory(Long priceListKey, Long categoryId, boolean bAll) throws PricingAdminException {
        return getInsertablePriceListLinesByCategory(priceListKey, categoryId, bAll, null, false);
    }

    @Override
    public PriceLinesBean getInsertablePriceListLinesByCategory(Long priceListKey, Long categoryId, boolean bAll, String sortBy, boolean ascending) throws PricingAdminException {
        PriceLinesBean plBean = null;
        // Only the returned bean takes this schema; the instance keeps its own.
        String insertableSchemaName = "com.selnolia.bean.simple.ProductXPriceLineListBean";
        try {
            plBean = (PriceLinesBean) OMWrapper.getObject(PriceLinesBean.class);
            plBean.setSchemaName(insertableSchemaName);
            IDataList listBean = plBean.getListBean();
            IDsQuery q = getQueryForInsertableByCategory(priceListKey, categoryId, bAll);
            DataContext context = new DataContext();
            context.setNumPerPage(getPageSize());
            context.setMaxResults(getMaxResultsSize());
            context.setAlwaysPaginate();
            if (sortBy != null) {
                listBean.insertSort(sortBy, ascending);
            }
            listBean.restore(context, q);
        } catch (ICCException icce) {
            throw new PricingAdminException(icce);
        }
        return plBean;
    }

    public PriceLinesBean getInsertablePriceListLinesBySKU(Long priceListKey, String SKU, boolean bAll) throws PricingAdminException {
        return getInsertablePriceListLinesBySKU(priceListKey, SKU, bAll, null, false);
    }

    @Override
    public PriceLinesBean getInsertablePriceListLinesBySKU(Long priceListKey, String SKU, boolean bAll, String sortBy, boolean ascending) throws PricingAdminException {
        PriceLinesBean plBean = null;
        // As in the category variant, only the returned bean takes this schema.
        String insertableSchemaName = "com.selnolia.bean.simple.ProductXPriceLineListBean";
        try {
            plBean = (PriceLinesBean) OMWrapper.getObject(PriceLinesBean.class);
            plBean.setSchemaName(insertableSchemaName);
            IDataList listBean = plBean.getListBean();
            IDsQuery q = getQueryForInsertableBySKU(priceListKey, SKU, bAll);
            DataContext context = new DataContext();
            context.setNumPerPage(getPageSize());
            context.setMaxResults(getMaxResultsSize());
            context.setAlwaysPaginate();
            if (sortBy != null) {
                listBean.insertSort(sortBy, ascending);
            }
            listBean.restore(context, q);
        } catch (ICCException icce) {
            throw new PricingAdminException(icce);
        }
        return plBean;
    }

    /**
     * Batch update price lines. Update all price lines in the given price list.
     * 
     * @param priceListKey the unique Price List ID
     * @param priceTypeCodes a comma delimited list of price type codes (or a all-inclusive code) to act upon
     * @param listPrice the new list price to assign to the price line
     * @param listPriceOperation an operation to be applied to the current list price before insertion
     * @param pctDiscount the new percent discount to assign to the price line
     * @param pctDiscountOperation an operation to be applied to the current percent discount before insertion
     * @param absDiscount the new absolute discount to assign to the price line
     * @param absDiscountOperation an operation to be applied to the current absolute discount before insertion
     */
    @Override
    public void updatePriceListLines(Long priceListKey, String priceTypeCodes, BigDecimal listPrice, Long listPriceOperation, BigDecimal pctDiscount, Long pctDiscountOperation,
            BigDecimal absDiscount, Long absDiscountOperation) throws PricingAdminException {
        if (checkPriceTypeCodesString(priceTypeCodes)) {
            try {
                BatchUpdatePriceListBean b = new BatchUpdatePriceListBean();
                b.setPriceListKey(priceListKey);
                // Whole-list mode uses apply flag 1, category key -1 and no recursion, the same
                // values the whole-list delete uses.
                b.setApplyEntirePriceList(new Long(1));
                b.setProductCategoryKey(new Long(-1));
                b.setApplyRecursively(new Long(0));
                b.setUnitListPrice(listPrice);
                b.setUnitListPriceOperation(listPriceOperation);
                b.setPercentDiscount(pctDiscount);
                b.setPercentDiscountOperation(pctDiscountOperation);
                b.setAbsoluteDiscount(absDiscount);
                b.setAbsoluteDiscountOperation(absDiscountOperation);
                b.setPriceTypeCodes(priceTypeCodes);
                b.restore(-1, false);
            } catch (ICCException icce) {
                throw new PricingAdminException(icce);
            }
        }
        // checkPriceTypeCodesString either returns true or throws, so the event is raised only
        // after the batch update has run.
        try {
            IPricingEventProducer eventProd = (IPricingEventProducer) OMWrapper.getObject(IPricingEventProducer.class);
            eventProd.createAllPricelinesModifiedEvent(priceListKey);
        } catch (ICCException icce) {
            throw new PricingAdminException(icce);
        }
    }

    /**
     * Batch update price lines. Update all price line whose associated products belong to the given product category.
     * 
     * @param priceListKey the unique Price List ID
     * @param priceTypeCodes a comma delimited list of price type codes (or a all-inclusive code) to act upon
     * @param categoryId the unique Category ID to use
     * @param bRecursive true causes all child product categories to be search too
     * @param listPrice the new list price to assign to the price line
     * @param listPriceOperation an operation to be applied to the current list price before insertion
     * @param pctDiscount the new percent discount to assign to the price line
     * @param pctDiscountOperation an operation to be applied to the current percent discount before insertion
     * @param absDiscount the new absolute discount to assign to the price line
     * @param absDiscountOperation an operation to be applied to the current absolute discount before insertion
     */
    @Override
    public void updatePriceListLines(Long priceListKey, String priceTypeCodes, Long categoryId, boolean bRecursive, BigDecimal listPrice, Long listPriceOperation, BigDecimal pctDiscount,
            Long pctDiscountOperation, BigDecimal absDiscount, Long absDiscountOperation) throws PricingAdminException {
        if (checkPriceTypeCodesString(priceTypeCodes)) {
            try {
                BatchUpdatePriceListBean b = new BatchUpdatePriceListBean();
                b.setPriceListKey(priceListKey);
                b.setApplyEntirePriceList(new Long(0));
                b.setProductCategoryKey(categoryId);
                if (bRecursive) {
                    b.setApplyRecursively(new Long(1));
                } else {
                    b.setApplyRecursively(new Long(0));
                }
                b.setUnitListPrice(listPrice);
                b.setUnitListPriceOperation(listPriceOperation);
                b.setPercentDiscount(pctDiscount);
                b.setPercentDiscountOperation(pctDiscountOperation);
                b.setAbsoluteDiscount(absDiscount);
                b.setAbsoluteDiscountOperation(absDiscountOperation);
                b.setPriceTypeCodes(priceTypeCodes);
                b.restore(-1, false);
            } catch (ICCException icce) {
                throw new PricingAdminException(icce);
            }
        }
        try {
            IPricingEventProducer eventProd = (IPricingEventProducer) OMWrapper.getObject(IPricingEventProducer.class);
            eventProd.createAllPricelinesModifiedEvent(priceListKey);
        } catch (ICCException icce) {
            throw new PricingAdminException(icce);
        }
    }

    /**
     * Batch delete price lines. Delete all price lines in the given price list.
     * 
     * @param priceListKey the unique Price List ID
     * @param priceTypeCodes a comma delimited list of price type codes (or a all-inclusive code) to act upon
     */
    @Override
    public void deletePriceListLines(Long priceListKey, String priceTypeCodes) throws PricingAdminException {
        if (checkPriceTypeCodesString(priceTypeCodes)) {
            try {
                // The modified event is raised before the delete runs, and only when the code
                // string passes the check. A failed delete therefore still leaves the event
                // raised.
                IPricingEventProducer eventProd = (IPricingEventProducer) OMWrapper.getObject(IPricingEventProducer.class);
                eventProd.createAllPricelinesModifiedEvent(priceListKey);
                DeletePriceListLinesBean b = new DeletePriceListLinesBean();
                b.setPriceListKey(priceListKey);
                b.setApplyEntirePriceList(new Long(1));
                b.setProductCategoryKey(new Long(-1));
                b.setApplyRecursively(new Long(0));

                // Find out whether or not the one-time price code is included
                IPriceTypeHelper pTypeHelper = (IPriceTypeHelper) OMWrapper.getObject(IPriceTypeHelper.class);
                // Lines with the one-time price type are deleted only when that code is among
                // priceTypeCodes. The flag tells the batch bean which case applies.
                if (pTypeHelper.isOneTimePriceIncluded(priceTypeCodes)) {
                    b.setDeleteOneTimePrices(new Long(1));
                } else {
                    b.setDeleteOneTimePrices(new Long(0));
                }

                b.setPriceTypeCodes(priceTypeCodes);
                b.restore(-1, false);
            } catch (ICCException icce) {
                throw new PricingAdminException(icce);
            }
        }
    }

    /**
     * Batch delete price lines. Delete all price line whose associated products belong to the given product category.
     * 
     * @param priceListKey the unique Price List ID
     * @param priceTypeCodes a comma delimited list of price type codes (or a all-inclusive code) to act upon
     * @param categoryId the unique Category ID to use
     * @param bRecursive true causes all child product categories to be search too
     */
    @Override
    public void deletePriceListLines(Long priceListKey, String priceTypeCodes, Long categoryId, boolean bRecursive) throws PricingAdminException {
        if (checkPriceTypeCodesString(priceTypeCodes)) {
            try {
                DeletePriceListLinesBean b = new DeletePriceListLinesBean();
                b.setPriceListKey(priceListKey);
                b.setApplyEntirePriceList(new Long(0));
                b.setProductCategoryKey(categoryId);
                if (bRecursive) {
                    b.setApplyRecursively(new Long(1));
                } else {
                    b.setApplyRecursively(new Long(0));
                }

                // Find out whether or not the one-time price code is included
                IPriceTypeHelper pTypeHelper = (IPriceTypeHelper) OMWrapper.getObject(IPriceTypeHelper.class);
                if (pTypeHelper.isOneTimePriceIncluded(priceTypeCodes)) {
                    b.setDeleteOneTimePrices(new Long(1));
                } else {
                    b.setDeleteOneTimePrices(new Long(0));
                }

                b.setPriceTypeCodes(priceTypeCodes);
                b.restore(-1, false);
            } catch (ICCException icce) {
                throw new PricingAdminException(icce);
            }
        }
        // Unlike the whole-list variant, this one raises the event after the delete.
        try {
            IPricingEventProducer eventProd = (IPricingEventProducer) OMWrapper.getObject(IPricingEventProducer.class);
            eventProd.createAllPricelinesModifiedEvent(priceListKey);
        } catch (ICCException icce) {
            throw new PricingAdminException(icce);
        }
    }

    @Override
    public void deleteRulesForSKUs(Long priceListKey, Vector priceKeyVector) throws PricingAdminException {
        try {
            PriceLineOnlyListBean plBean = (PriceLineOnlyListBean) OMWrapper.getObject(PriceLineOnlyListBean.class);
            // First restore all rules for the given list of sku
            IDsQuery dq = getQueryForRules(priceListKey, priceKeyVector);
            DataContext context = new DataContext();
            // Both limits are -1, so the erase covers every matching rule rather than one page.
            context.setMaxResults(-1);
            context.setNumPerPage(-1);
            plBean.restore(context, dq);
            plBean.erase();
            plBean.persist();
        } catch (ICCException icce) {
            throw new PricingAdminException(icce);
        }
    }

    /** Search for products with at least one rule for the passed in price list */
    @Override
    public IRdPriceLineRulesList getProductsWithRules(Long priceListKey, PriceLinesBean priceLines) throws PricingAdminException {
        ArrayList skuList = new ArrayList();
        try {
            // Returns null, not an empty list, when the key or the lines are null, or when
            // priceLines holds no lines.
            if (priceListKey == null || priceLines == null) {
                return null;
            }
            PriceLineRulesListBean plrBean = (PriceLineRulesListBean) OMWrapper.getObject(PriceLineRulesListBean.class);
            // Limit this query by PriceListKey and the SKU list for
            // performance reasons
            DataContext dc = new DataContext();
            dc.setMaxResults(-1);
            dc.setNumPerPage(-1);
            dc.disableAccessCheck();
            // Add comparison on priceListKey
            IDsQuery q1 = QueryHelper.newWhereClause("PriceListKey", DsQueryOperators.EQUALS, priceListKey);
            // Now add the sku list
            IDsQuery q2 = null;
            IDsQuery q3 = null;
            ListIterator li = priceLines.getListIterator();
            while (li != null && li.hasNext()) {
                PriceLineBean plBean = (PriceLineBean) li.next();
                // Each line contributes its SKU, start and end. Supplier is not compared, so rules
                // of any supplier in that window match.
                q3 = QueryHelper.newWhereClause("SKU", DsQueryOperators.EQUALS, plBean.getSKU());
                q3 = QueryHelper.addWhereClause(q3, DsQueryOperators.AND, "StartDate", DsQueryOperators.EQUALS, plBean.getStartDate());
                q3 = QueryHelper.addWhereClause(q3, DsQueryOperators.AND, "EndDate", DsQueryOperators.EQUALS, plBean.getEndDate());
                if (q2 == null) {
                    q2 = q3;
                } else {
                    q2 = QueryHelper.joinWhereClauses(q2, DsQueryOperators.OR, q3);
                }
            }
            if (q2 == null) {
                return null;
            }
            q1 = QueryHelper.joinWhereClauses(q1, DsQueryOperators.AND, q2);
            // Now add Rule Type in
            q2 = QueryHelper.newWhereClause("RuleType", DsQueryOperators.EQUALS, PRICING_RULE_TIERED);
            q2 = QueryHelper.addWhereClause(q2, DsQueryOperators.OR, "RuleType", DsQueryOperators.EQUALS, PRICING_RULE_CONDITIONAL);
            // Join them all together to get a final query like:
            // ( PriceListKey = ?priceListKey? AND ( SKU = ... OR SKU = ...
            // ... ) AND ( RuleType = "TIERED" OR RuleType = "CONDITIONAL" )
            // )
            q1 = QueryHelper.joinWhereClauses(q1, DsQueryOperators.AND, q2);
            plrBean.restore(dc, q1);
            return plrBean;
        } catch (ICCException icce) {
            throw new PricingAdminException(icce);
        }
    }

    /** Print all prices in a given price list to an ASCII file */
    public void printPriceListLines(Long pricelistKey, PrintWriter pw) throws PricingAdminException {
        printListHeader(pw, SEPARATOR);
        pw.println(getUnderScoredLine(LINE_LENGTH));
        PriceLineAllTypesListBean plBean = getAllPrices(pricelistKey);
        // pageNum starts at 0 for the page already printed. getAllPrices cached its result under
        // ALL_PRICES_CACHE_ID, and getAllPagedPrices reads later pages from that cache, so the
        // first follow-up request is page 1.
        int pageNum = 0;
        boolean moreResults = true;
        while (plBean != null) {
            printPriceListLines(plBean, pw);
            try {
                moreResults = plBean.morePages();
            } catch (ICCException icce) {
                throw new PricingAdminException(icce);
            }

            if (moreResults) {
                pageNum++;
                plBean = getAllPagedPrices(pageNum);
            } else {
                plBean = null;
            }
        }
    }

    /** Print all prices in the given PriceLineAllTypesListBean to an ASCII file */
    private void printPriceListLines(PriceLineAllTypesListBean lines, PrintWriter pw) throws PricingAdminException {
        ListIterator li = lines.getIterator();
        while (li != null && li.hasNext()) {
            PriceLineAllTypesBean plBean = (PriceLineAllTypesBean) li.next();
            printPriceLineItem(plBean, SEPARATOR, pw);
        }
    }

    /** Print a PriceLineAllTypesBean to an ASCII file and append a new line */
    private void printPriceLineItem(PriceLineAllTypesBean plBean, String separator, PrintWriter pw) throws PricingAdminException {
        if (plBean == null) {
            return;
        }

        pw.print(format(plBean.getSKU(), 20) + separator);
        pw.print(format(plBean.getProductName(), 40) + separator);
        Timestamp t = plBean.getStartDate();
        if (t != null) {
            pw.print(format(FormattingUtils.formatDate(t), 12) + separator);
        } else {
            pw.print(format("", 12) + separator);
        }
        t = plBean.getEndDate();
        if (t != null) {
            pw.print(format(FormattingUtils.formatDate(t), 12) + separator);
        } else {
            pw.print(format("", 12) + separator);
        }
        pw.print(format(plBean.getUnitListPrice(), 12) + separator);
        pw.print(format(plBean.getDiscount(), 12) + separator);
        pw.print(format(plBean.getPriceDifference(), 12) + separator);

        // One-time prices are printed with an empty price type
        if (plBean.getPTypeCode().equals(PricingAdminConstants.PRICE_TYPE_ONE_TIME_PRICE)) {
            pw.print(format("", 12) + separator);
        } else {
            pw.print(format(plBean.getPTypeString(), 12) + separator);
        }

        pw.print(format(translateRuleType(plBean.getRuleType()), 12) + separator);

        // A null rule type leaves -1 here, so no condition columns are printed, even though
        // translateRuleType shows it as Primary.
        long ruleType = -1;
        if (plBean.getRuleType() != null) {
            ruleType = plBean.getRuleType().longValue();
        }

        if (ruleType == 1) {
            // Tiered
            printPriceLineTiers(plBean, separator, pw);
        } else if (ruleType == 2) {
            // Conditional
            printPriceLineConditions(plBean, separator, pw);
        }

        pw.println();
    }

    /** Print tiered rules to an ASCII file */
    private void printPriceLineTiers(PriceLineAllTypesBean plBean, String separator, PrintWriter pw) {
        pw.print(format(rb.getString("From Qty:"), plBean.getRuleVariable(), 35) + separator);
        pw.print(format(rb.getString("To Qty:"), plBean.getSecondRuleVariable(), 35) + separator);
    }

    /** Print conditional rules to an ASCII file */
    private void printPriceLineConditions(PriceLineAllTypesBean plBean, String separator, PrintWriter pw) throws PricingAdminException {
        pw.print(format(translatePricingCondition(plBean.getRuleVariable(), plBean.getRuleConstant()), 35) + separator);
        pw.print(format(translatePricingCondition(plBean.getSecondRuleVariable(), plBean.getSecondRuleConstant()), 35) + separator);
    }

    /**
     * With bAll true, every product in the category is returned, combined with price-list and
     * primary rule-type conditions that use LEFT_OUTER_EQUALS. With bAll false, the category's products
     * are further narrowed by a NOT IN subquery on the PriceLine SKUs of this price list.
     */
    private IDsQuery getQueryForInsertableByCategory(Long priceListKey, Long categoryId, boolean bAll) {
        IDsQuery q1;
        if (bAll) {
            q1 = QueryHelper.newWhereClause("ProductCategoryKey", DsQueryOperators.EQUALS, categoryId);
            q1 = QueryHelper.newSubQuery("ProductID", "ProductCategoryXProduct", "ProductID", q1, false);
            IDsQuery q2 = QueryHelper.newWhereClause("PriceListKey", DsQueryOperators.LEFT_OUTER_EQUALS, priceListKey);
            q2 = QueryHelper.addWhereClause(q2, DsQueryOperators.AND, "RuleType", DsQueryOperators.LEFT_OUTER_EQUALS, new Long(0));
            q1 = QueryHelper.joinWhereClauses(q1, DsQueryOperators.AND, q2);
        } else {
            q1 = QueryHelper.newWhereClause("ProductCategoryKey", DsQueryOperators.EQUALS, categoryId);
            q1 = QueryHelper.newSubQuery("ProductID", "ProductCategoryXProduct", "ProductID", q1, false);
            IDsQuery q2 = QueryHelper.newWhereClause("PriceListKey", DsQueryOperators.EQUALS, priceListKey);
            // Construct sub query on PriceLine
            IDsQuery q3 = QueryHelper.newSubQuery("SKU", "ProductCategoryXProduct", "ProductID", q1, false);
            q3 = QueryHelper.joinWhereClauses(q2, DsQueryOperators.AND, q3);
            q2 = QueryHelper.newNotInSubQuery("ProductID", "PriceLine", "SKU", q3, false);
            q1 = QueryHelper.joinWhereClauses(q1, DsQueryOperators.AND, q2);
            // Add price list key condition
            q2 = QueryHelper.newWhereClause("PriceListKey", DsQueryOperators.LEFT_OUTER_EQUALS, priceListKey);
            q1 = QueryHelper.joinWhereClauses(q1, DsQueryOperators.AND, q2);
        }
        return q1;
    }

    private IDsQuery getQueryForInsertableBySKU(Long priceListKey, String SKU, boolean bAll) {
        IDsQuery q1 = null;
        IDsQuery q2 = null;
        IDsQuery q3 = null;
        // SKU must not be null. Tokens are trimmed and used as given, with no "*" added, unlike
        // getQueryBySKU. Each token is matched against ProductID and, for the exclusion subquery,
        // against PriceLine SKU.
        StringTokenizer st = new StringTokenizer(SKU, DELIMETER);
        boolean first = true;
        while (st.hasMoreTokens()) {
            String sku1 = st.nextToken().trim();
            if (first) {
                first = false;
                q1 = QueryHelper.newWhereClause("ProductID", DsQueryOperators.EQUALS_IGNORE_CASE, sku1);
                q3 = QueryHelper.newWhereClause("SKU", DsQueryOperators.EQUALS_IGNORE_CASE, sku1);
            } else {
                q1 = QueryHelper.addWhereClause(q1, DsQueryOperators.OR, "ProductID", DsQueryOperators.EQUALS_IGNORE_CASE, sku1);
                q3 = QueryHelper.addWhereClause(q3, DsQueryOperators.OR, "SKU", DsQueryOperators.EQUALS_IGNORE_CASE, sku1);
            }
        }
        if (bAll) {
            q2 = QueryHelper.newWhereClause("PriceListKey", DsQueryOperators.LEFT_OUTER_EQUALS, priceListKey);
            q2 = QueryHelper.addWhereClause(q2, DsQueryOperators.AND, "RuleType", DsQueryOperators.LEFT_OUTER_EQUALS, new Long(0));
            q1 = QueryHelper.joinWhereClauses(q1, DsQueryOperators.AND, q2);
        } else {
            q2 = QueryHelper.newWhereClause("PriceListKey", DsQueryOperators.EQUALS, priceListKey);
            q2 = QueryHelper.joinWhereClauses(q2, DsQueryOperators.AND, q3);
            q2 = QueryHelper.newNotInSubQuery("ProductID", "PriceLine", "SKU", q2, false);
            q1 = QueryHelper.joinWhereClauses(q1, DsQueryOperators.AND, q2);
            // Add price list key condition
            q2 = QueryHelper.newWhereClause("PriceListKey", DsQueryOperators.LEFT_OUTER_EQUALS, priceListKey);
            q1 = QueryHelper.joinWhereClauses(q1, DsQueryOperators.AND, q2);
        }
        return q1;
    }

    private String getLocaleString() {
        Locale locale = SelnoliaAppEnv.getCurrentSession().getLocale();
        // Example: English in the US gives "en_US", and a locale without a country gives "en_".
        String localeStr = locale.getLanguage() + "_" + locale.getCountry();
        return localeStr;
    }

    /**
     * The pricing-specific preference wins. A missing or empty value falls back to
     * Application.pageSize, and a missing or non-numeric value there gives 25. Zero or negative
     * numbers are returned as read.
     */
    private int getPageSize() {
        String pageSizeString = LegacyPreferences.getString("BusinessRule.C3_Pricing.priceListLinePageSize");
        if (pageSizeString == null || pageSizeString.length() == 0) {
            pageSizeString = LegacyPreferences.getString("Application.pageSize");
        }

        if (pageSizeString != null && pageSizeString.length() > 0) {
            try {
                Integer iPageSize = new Integer(pageSizeString);
                int paginationSize = iPageSize.intValue();
                return paginationSize;
            } catch (NumberFormatException e) {
                return DEFAULT_PAGINATION_LENGTH;
            }
        }

        return DEFAULT_PAGINATION_LENGTH;
    }

    /**
     * Unlike getPageSize, there is no second preference. An empty or non-numeric value fails to
     * parse and gives 500.
     */
    private int getMaxResultsSize() {
        String maxResults = LegacyPreferences.getString("BusinessRule.C3_Pricing.pricingAdminMaxRecordCount");
        if (maxResults != null) {
            try {
                Integer imaxSize = new Integer(maxResults);
                int maxSize = imaxSize.intValue();
                return maxSize;
            } catch (NumberFormatException e) {
                return DEFAULT_MAXRESULTS_SIZE;
            }
        }
        return DEFAULT_MAXRESULTS_SIZE;
    }

    /** Print the header for exporting a price list to an ASCII file */
    private void printListHeader(PrintWriter pw, String separator) {
        pw.print(format(rb.getString("ProductID"), 20) + separator);
        pw.print(format(rb.getString("ProductName"), 40) + separator);
        pw.print(format(rb.getString("StartDate"), 12) + separator);
        pw.print(format(rb.getString("EndDate"), 12) + separator);
        pw.print(format(rb.getString("List Price"), 12) + separator);
        pw.print(format(rb.getString("Discount"), 12) + separator);
        pw.print(format(rb.getString("AbsDiscount"), 12) + separator);
        pw.print(format(rb.getString("Price Type"), 12) + separator);
        pw.print(format(rb.getString("Rule Type"), 12) + separator);
        pw.print(format(rb.getString("Condition1"), 35) + separator);
        pw.println(format(rb.getString("Condition2"), 35));
    }

    /**
     * Returns "rule description:option" for a conditional rule. It returns an empty string when
     * either index is null or the engine does not define it. Only a failure to obtain the engine
     * itself is raised.
     */
    private String translatePricingCondition(Long ruleVariable, Long optionVariable) throws PricingAdminException {
        String ruleDescription = null;
        String optionDescription = null;
        if (ruleVariable != null && optionVariable != null) {
            PricingRule rule = null;
            PricingRuleEngine ruleEngine = null;
            try {
                ruleEngine = PricingRuleEngine.getInstance();
            } catch (PricingRuleException pre) {
                // Fatal error somewhere.
                throw new PricingAdminException(pre);
            }
            try {

                rule = ruleEngine.getRuleByIndex(ruleVariable.intValue());
                ruleDescription = rule.getDescription();
                optionDescription = rule.getOption(optionVariable.intValue());
            } catch (PricingRuleVariableUndefinedException prvue) {
                ruleDescription = null;
                optionDescription = null;
            } catch (PricingRuleConstantUndefinedException prcue) {
                ruleDescription = null;
                optionDescription = null;
            }
        }
        if (ruleDescription != null && optionDescription != null) {
            return ruleDescription + ":" + optionDescription;
        } else {
            return "";
        }

    }

    /**
     * Null and 0 both print as Primary. Any value other than 0, 1 or 2 prints as empty.
     */
    private String translateRuleType(Long ruleType) {
        if (ruleType == null || ruleType.longValue() == 0) {
            return rb.getString("Primary");
        } else if (ruleType.longValue() == 1) {
            return rb.getString("Tiered");
        } else if (ruleType.longValue() == 2) {
            return rb.getString("Conditional");
        } else {
            return "";
        }
    }

    /** Utility to return a string of len characters of '_', used to divide sections when exporting a price list to an ASCII file */
    private String getUnderScoredLine(int len) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < len; i++) {
            sb.append("_");
        }
        return sb.toString();
    }

    /** Utility routine for formatting data for exporting a price list to an ASCII file */
    private String format(String s, int len) {
        if (s == null) {
            s = new String();
        }
        // Pads with spaces, then cuts to exactly len characters. Example: ("ABC", 5) gives "ABC
        // ", and a 25-character SKU at width 20 keeps its first 20 characters. Null gives len
        // spaces.
        StringBuffer sb = new StringBuffer(s);
        for (int i = s.length(); i < len; i++) {
            sb.append(" ");
        }
        return sb.toString().substring(0, len);
    }

    /** Utility routine for formatting data for exporting a price list to an ASCII file */
    private String format(Long l, int len) {
        String s = null;
        if (l != null) {
            s = l.toString();
        }
        return format(s, len);
    }

    /** Utility routine for formatting data for exporting a price list to an ASCII file */
    private String format(BigDecimal bd, int len) {
        String s = null;
        if (bd != null) {
            s = bd.toString();
        }
        return format(s, len);
    }

    /** Utility routine for formatting data for exporting a price list to an ASCII file */
    private String format(String s, Long l, int len) {
        // s must not be null. Example: ("From Qty:", 10, 35) gives "From Qty:10" padded to 35
        // characters. A null number leaves the label alone.
        StringBuffer sb = new StringBuffer(s);
        if (l != null) {
            sb.append(l.toString());
        }
        return format(sb.toString(), len);
    }

    protected Long getCurrentUserKey() {
        return SelnoliaAppEnv.getCurrentSession().getUser().getUserKey();
    }

    /**
     * Clone an existing PriceLine.
     * 
     * @param priceListKey the unique Price List ID
     * @param priceLineKey the unique Price Line ID
     * @param SKU the unique Product ID
     * 
     */
    public void clonePriceLine(Long priceListKey, Long priceLineKey, String SKU) throws PricingAdminException {
        // Copies every line of the SKU whose start and end equal the selected line's into a new
        // effectivity window. The new window keeps the selected line's start, or today at midnight
        // when it has none. It ends one year after the latest end date found, or one year after
        // the start when no end date exists.
        Timestamp tempStartDate = null;
        Timestamp tempEndDate = null;
        Timestamp origStartDate = null;
        Timestamp origEndDate = null;

        // getAllPricesBySKU wraps the SKU in "*" wildcards and returns all rule types sorted by
        // EndDate ascending. The list can therefore hold other SKUs that contain this one, as well
        // as its tiered and conditional lines.
        PriceLinesBean priceLines = getAllPricesBySKU(priceListKey, SKU, "EndDate", true);
        ListIterator li = priceLines.getListIterator();

        // find the start and end dates of the selected price line and the
        // latest end date in the entire list (even the time)
        while (li.hasNext()) {
            PriceLineBean plBean = (PriceLineBean) li.next();
            Long lineKey = plBean.getPriceListLineKey();
            // lineKey is unboxed, so every returned line must have a key. The selected line
            // supplies the original dates used for matching below and the start of the new window.
            if (priceLineKey.longValue() == lineKey.longValue()) {
                origStartDate = plBean.getStartDate();
                origEndDate = plBean.getEndDate();
                tempStartDate = plBean.getStartDate();
            }
            // Because the list is in ascending EndDate order, tempEndDate ends as the last
            // non-null end date seen.
            if (plBean.getEndDate() != null) {
                tempEndDate = plBean.getEndDate();
            }
        }

        Timestamp cloneStartDate = tempStartDate;
        Timestamp cloneEndDate = tempEndDate;
        Calendar cal = Calendar.getInstance();
        int year = cal.get(Calendar.YEAR) - 1900; 
        int month = cal.get(Calendar.MONTH);
        int date = cal.get(Calendar.DATE);
        
        // if both dates are null, start today and end one year later
        if (tempStartDate == null && tempEndDate == null) {
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            cloneStartDate = new Timestamp(cal.getTimeInMillis());
            // roll(YEAR, true) adds one year and leaves the other fields alone. A clone made in
            // year Y therefore runs from 00:00:00.000 today to 23:59:59.000 on the same day of
            // year Y+1.
            cal.roll(Calendar.YEAR, true);
            cal.set(Calendar.HOUR_OF_DAY, 23);
            cal.set(Calendar.MINUTE, 59);
            cal.set(Calendar.SECOND, 59);
            cal.set(Calendar.MILLISECOND, 0);
            cloneEndDate = new Timestamp(cal.getTimeInMillis());

            // no start date: start today and end one year after the latest end date
        } else if (tempStartDate == null) {

            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            cloneStartDate = new Timestamp(cal.getTimeInMillis());
            Calendar end = new GregorianCalendar();
            end.setTime(tempEndDate);
            // Example: a latest end of 23:59:59 on June 30 of year Y gives a clone end of 23:59:59
            // on June 30 of Y+1. The time of day is kept.
            end.roll(Calendar.YEAR, true);
            cloneEndDate = new Timestamp(end.getTimeInMillis());
            // no end date: end one year after the start date
        } else if (tempEndDate == null) {

            Calendar end = new GregorianCalendar();
            end.setTime(tempStartDate);
            end.roll(Calendar.YEAR, true);
            cloneEndDate = new Timestamp(end.getTimeInMillis());
        } else {
            cloneStartDate = new Timestamp(tempStartDate.getTime());
            Calendar end = new GregorianCalendar();
            end.setTime(tempEndDate);
            end.roll(Calendar.YEAR, true);
            cloneEndDate = new Timestamp(end.getTimeInMillis());
        }
        
        // Every branch above leaves cloneStartDate and cloneEndDate non-null, and the
        // active-window comparison below depends on that.
        Timestamp currentTime = new Timestamp(new Date().getTime());
        ArrayList activeClonedSKUList = new ArrayList();
        try {
            PriceLineListBean pllb = new PriceLineListBean();
            Long currentUserKey;
            // search through the list of price lines for those with the same
            // SKU and effectivity dates as the selected line and add them to
            // the list bean that will be persisted
            ListIterator li1 = priceLines.getListIterator();
            while (li1.hasNext()) {
                PriceLineBean plBean = (PriceLineBean) li1.next();
                boolean match = false;
                // The exact SKU comparison drops the other SKUs that the wildcard search returned.
                // Both dates must equal the selected line's, with null matching only null.
                // Primary, tiered and conditional lines of that window are all copied together.
                if (plBean.getSKU().equals(SKU)) {
                    if (origStartDate == null && origEndDate == null) {
                        if (plBean.getStartDate() == null && plBean.getEndDate() == null) {
                            match = true;
                        }
                    } else if (origStartDate == null) {
                        if (plBean.getStartDate() == null && origEndDate.equals(plBean.getEndDate())) {
                            match = true;
                        }
                    } else if (origEndDate == null) {
                        if (origStartDate.equals(plBean.getStartDate()) && plBean.getEndDate() == null) {
                            match = true;
                        }
                    } else {
                        if (origStartDate.equals(plBean.getStartDate()) && origEndDate.equals(plBean.getEndDate())) {
                            match = true;
                        }
                    }
                    if (match) {
                        currentUserKey = SelnoliaAppEnv.getCurrentSession().getUser().getUserKey();
                        // The copy is built field by field with no line key. Owner, creator and
                        // updater become the current session user, and both dates are replaced by
                        // the new window.
                        PriceLineBean plb = new PriceLineBean();
                        plb.setPriceListKey(plBean.getPriceListKey());
                        plb.setSKU(plBean.getSKU());
                        plb.setUnitListPrice(plBean.getUnitListPrice());
                        plb.setDiscount(plBean.getDiscount());
                        plb.setPriceDifference(plBean.getPriceDifference());
                        plb.setRuleVariable(plBean.getRuleVariable());
                        plb.setRuleConstant(plBean.getRuleConstant());
                        plb.setSecondRuleVariable(plBean.getSecondRuleVariable());
                        plb.setSecondRuleConstant(plBean.getSecondRuleConstant());
                        plb.setObsoleteDate(plBean.getObsoleteDate());
                        plb.setReplacesKey(plBean.getReplacesKey());
                        plb.setOwnedBy(currentUserKey);
                        plb.setUpdatedBy(currentUserKey);
                        plb.setCreatedBy(currentUserKey);
                        plb.setActiveFlag(plBean.getActiveFlag());
                        plb.setPricingStatus(plBean.getPricingStatus());
                        plb.setRuleType(plBean.getRuleType());
                        plb.setPricePriority(plBean.getPricePriority());
                        plb.setStartDate(cloneStartDate);
                        plb.setEndDate(cloneEndDate);

                        pllb.addPriceLine(plb);
                        // if the cloned price line is an active price line, get
                        // its sku to
                        // activate it in the cache
                        if (currentTime.compareTo(cloneStartDate) >= 0 && currentTime.compareTo(cloneEndDate) <= 0) {
                            activeClonedSKUList.add(plb.getSKU());
                        }
                    }
                }
            }
            // make sure that the price line to be cloned is in the list
            if (pllb.getCount() > 0) {
                pllb.persist();
                if (activeClonedSKUList.size() > 0) {
                    IPricingEventProducer eventProd = (IPricingEventProducer) OMWrapper.getObject(IPricingEventProducer.class);
                    eventProd.createProductPricingModifiedEvent(activeClonedSKUList, priceListKey);
                }
            } else {
                // Reached when no exact-SKU line had the selected key's dates. Nothing is written,
                // and the message names the line key, the SKU and the price list.
                String[] args = { priceLineKey.toString(), SKU, priceListKey.toString() };
                throw new PricingAdminException(MessageFormat.format(rb.getString("CMGT_E_SELECTED_PRICE_LINE_NOT_FOUND"), args));
            }
        } catch (ICCException e) {
            throw new PricingAdminException(e);
        }
    }

    /**
     * Verifies that no duplicate Effectivity Dates will be applied to the given SKU
     * 
     * @param priceListKey the unique Price List ID
     * @param priceLinesVector the Vector of original Price Lines to change
     */
    @Override
    public void verifyDuplicateEffectivityDates(Long priceListKey, Vector priceLinesVector) throws PricingAdminException {
        Vector priceItemsVector = new Vector();
        for (int i = 0; i < priceLinesVector.size(); i++) {
            PriceLineBean updatedPLBean = (PriceLineBean) priceLinesVector.elementAt(i);
            PriceItemKey priceItem = new PriceItemKey(updatedPLBean.getSKU(), updatedPLBean.getStartDate(), updatedPLBean.getEndDate(), updatedPLBean.getSupplierID(), priceListKey);
            priceItemsVector.add(priceItem);
        }
        // Verify for duplicate that might be generated
        verifyDupEffDatesAndSuppliers(priceItemsVector);
    }

    /**
     * Verifies that no duplicate Effectivity Dates will be applied to the given SKU
     * 
     * @param priceLinesVector the Vector of original Price Lines to change
     */
    @Override
    public void verifyDuplicateEffectivityDates(Vector priceLinesVector) throws PricingAdminException {
        Vector priceItemsVector = new Vector();
        for (int i = 0; i < priceLinesVector.size(); i++) {
            PriceListLineBean updatedPLBean = (PriceListLineBean) priceLinesVector.elementAt(i);
            PriceItemKey priceItem = new PriceItemKey(updatedPLBean.getSKU(), updatedPLBean.getStartDate(), updatedPLBean.getEndDate(), updatedPLBean.getSupplierID(), updatedPLBean.getPriceListKey());
            priceItemsVector.add(priceItem);
        }
        // Verify for duplicate that might be generated
        verifyDupEffDatesAndSuppliers(priceItemsVector);
    }

    /**
     * Update all Rules for the input SKUs in the PriceLists
     * 
     * @param priceListKey the unique Price List ID
     * @param priceLines the Vector of updated Price Lines
     * @param plKey2Dates the original Effectivity dates (start date is entry 0 in ArrayList, end field is entry 1) for the
     *        given price lines
     */
    public void applyNewEffectivityDates(Long priceListKey, Vector priceLines, Hashtable plKey2Dates) throws PricingAdminException {
        // An empty supplier map makes every original supplier read as null. Only rules without a
        // supplier are then moved.
        applyNewEffectivityDates(priceListKey, priceLines, plKey2Dates, new Hashtable());
    }

    /**
     * Update all Rules for the input SKUs in the PriceLists
     * 
     * @param priceListKey the unique Price List ID
     * @param priceLinesVector the Vector of updated Price Lines
     * @param plKey2Dates the original Effectivity dates (start date is entry 0 in ArrayList, end field is entry 1) for the given price lines
     * @param plKey2SupplierIDs the original Supplier for the given price lines
     */
    @Override
    public void applyNewEffectivityDates(Long priceListKey, Vector priceLinesVector, Hashtable plKey2Dates, Hashtable plKey2SupplierIDs) throws PricingAdminException {
        Vector priceItemsVector = new Vector();
        Vector origItemsVector = new Vector();

        for (int i = 0; i < priceLinesVector.size(); i++) {
            PriceLineBean updatedPLBean = (PriceLineBean) priceLinesVector.elementAt(i);
            PriceItemKey priceItem = new PriceItemKey(updatedPLBean.getSKU(), updatedPLBean.getStartDate(), updatedPLBean.getEndDate(), updatedPLBean.getSupplierID(), priceListKey, updatedPLBean
                    .getPriceListLineKey());
            priceItemsVector.add(priceItem);
            // plKey2Dates must hold a two-element list for every line key in the vector, with
            // start at index 0 and end at index 1; a missing entry throws here. A key absent from
            // plKey2SupplierIDs reads as a null original supplier.
            ArrayList dateList = (ArrayList) plKey2Dates.get(updatedPLBean.getPriceListLineKey());
            Timestamp origStartDate = (Timestamp) dateList.get(0);
            Timestamp origEndDate = (Timestamp) dateList.get(1);
            Long origSupplierID = (Long) plKey2SupplierIDs.get(updatedPLBean.getPriceListLineKey());
            origItemsVector.addElement(new PriceItemKey(updatedPLBean.getSKU(), origStartDate, origEndDate, origSupplierID, priceListKey, updatedPLBean.getPriceListLineKey()));

        }
        applyNewEffectivityDatesAndSuppliers(priceItemsVector, origItemsVector, plKey2Dates, plKey2SupplierIDs);
    }

    /**
     * Update all Rules for the input SKUs in the PriceLists
     * 
     * @param priceLinesVector the Vector of updated Price Lines
     * @param plKey2Dates the original Effectivity dates (start date is entry 0 in ArrayList, end field is entry 1) for the given price lines
     * @param plKey2SupplierIDs the original Supplier for the given price lines
     */
    @Override
    public void applyNewEffectivityDates(Vector priceLinesVector, Hashtable plKey2Dates, Hashtable plKey2SupplierIDs) throws PricingAdminException {
        Vector priceItemsVector = new Vector();
        Vector origItemsVector = new Vector();

        for (int i = 0; i < priceLinesVector.size(); i++) {
            PriceListLineBean updatedPLBean = (PriceListLineBean) priceLinesVector.elementAt(i);
            PriceItemKey priceItem = new PriceItemKey(updatedPLBean.getSKU(), updatedPLBean.getStartDate(), updatedPLBean.getEndDate(), updatedPLBean.getSupplierID(), updatedPLBean.getPriceListKey(),
                    updatedPLBean.getPriceListLineKey());
            priceItemsVector.add(priceItem);

            // The same map rules apply as in the overload that takes a price list key. Here each
            // line supplies its own price list key.
            ArrayList dateList = (ArrayList) plKey2Dates.get(updatedPLBean.getPriceListLineKey());
            Timestamp origStartDate = (Timestamp) dateList.get(0);
            Timestamp origEndDate = (Timestamp) dateList.get(1);
            Long origSupplierID = (Long) plKey2SupplierIDs.get(updatedPLBean.getPriceListLineKey());
            origItemsVector.addElement(new PriceItemKey(updatedPLBean.getSKU(), origStartDate, origEndDate, origSupplierID, updatedPLBean.getPriceListKey(), updatedPLBean.getPriceListLineKey()));

        }
        applyNewEffectivityDatesAndSuppliers(priceItemsVector, origItemsVector, plKey2Dates, plKey2SupplierIDs);
    }

    /**
     * Update all Rules for the input SKUs in the PriceLists
     * 
     * @param priceItemsVector the Vector of updated Price Lines
     * @param origItemsVector the Vector of original Price Lines to change
     * @param plKey2Dates the original Effectivity dates (start date is entry 0 in ArrayList, end field is entry 1)
     * @param plKey2SupplierIDs the original Supplier for the given price lines
     */
    public void applyNewEffectivityDatesAndSuppliers(Vector priceItemsVector, Vector origItemsVector, Hashtable plKey2Dates, Hashtable plKey2SupplierIDs) throws PricingAdminException {

        // Moves tiered and conditional rules, then auxiliary lines, from each line's original
        // window to its new one. Primary lines themselves are not written here, because
        // getQueryForRules selects rule types 1 and 2 only.
        try {
            PriceLineOnlyListBean priceLines = (PriceLineOnlyListBean) OMWrapper.getObject(PriceLineOnlyListBean.class);

            // First restore all rules for the given list of priceItems (using
            // the original start & end dates)
            // PriceListKey is null because the priceListKey is contained in
            // PriceItemKey.
            IDsQuery dq = this.getQueryForRules(null, origItemsVector);
            DataContext context = new DataContext();
            context.setMaxResults(-1);
            context.setNumPerPage(-1);
            priceLines.restore(context, dq);

            boolean updated = false;
            for (int i = 0; i < priceItemsVector.size(); i++) {
                // For each update, check the list for matching SKU & dates, and
                // update
                PriceItemKey updatedPLBean = (PriceItemKey) priceItemsVector.elementAt(i);
                ArrayList dateList = (ArrayList) plKey2Dates.get(updatedPLBean.getPriceListLineKey());
                Timestamp origStartDate = (Timestamp) dateList.get(0);
                Timestamp origEndDate = (Timestamp) dateList.get(1);
                Long origSupplierID = (Long) plKey2SupplierIDs.get(updatedPLBean.getPriceListLineKey());
                Timestamp updatedStartDate = updatedPLBean.getStartDate();
                Timestamp updatedEndDate = updatedPLBean.getEndDate();
                Long updatedSupplierID = updatedPLBean.getSupplierID();
                Long updatedPriority = updatedPLBean.getPricePriority();

                ListIterator li = priceLines.getIterator();
                // Search through the list, and change only the rules for this
                // SKU & original effectivity dates
                while (li.hasNext()) {
                    PriceLineOnlyBean plBean = (PriceLineOnlyBean) li.next();
                    // A rule moves only when its SKU, start, end and supplier all equal the item's
                    // originals, with null matching only null. It then takes the item's new dates,
                    // supplier and, when the item carries one, priority.
                    if (plBean.getSKU().equals(updatedPLBean.getSKU())) {
                        Timestamp startDate = plBean.getStartDate();
                        Timestamp endDate = plBean.getEndDate();
                        Long supplierID = plBean.getSupplierID();
                        // Initialize boolean variables to be used for matching
                        // the dates & Supplier of the old and new prices
                        // (inside of conditional)
                        boolean startDateMatch = false;
                        boolean endDateMatch = false;
                        boolean supplierIDMatch = false;
                        if ((startDate == null && origStartDate == null) || (startDate != null && startDate.equals(origStartDate))) {
                            startDateMatch = true;
                        }
                        if ((endDate == null && origEndDate == null) || (endDate != null && endDate.equals(origEndDate))) {
                            endDateMatch = true;
                        }
                        if (supplierID == null && origSupplierID == null || supplierID != null && supplierID.equals(origSupplierID)) {
                            supplierIDMatch = true;
                        }
                        if (startDateMatch && endDateMatch && supplierIDMatch) {
                            plBean.setStartDate(updatedStartDate);
                            plBean.setEndDate(updatedEndDate);
                            plBean.setSupplierID(updatedSupplierID);
                            if (updatedPriority != null) {
                                plBean.setPricePriority(updatedPriority);
                            }
                            updated = true;
                        }
                    }
                }
            }
            // Rules are persisted only when at least one of them changed.
            if (updated) {
                DataContext dc = new DataContext();
                priceLines.persist(dc);
            }

            AuxPriceLineListBean auxLines = (AuxPriceLineListBean) OMWrapper.getObject(AuxPriceLineListBean.class);
            // Get all matching auxiliary lines belonging to the original price
            // lines
            IDsQuery auxDq = this.getQueryForAuxPrices(null, origItemsVector);
            DataContext auxContext = new DataContext();
            // The auxiliary read runs without the access check, as the read in
            // getProductsWithRules does.
            auxContext.disableAccessCheck();
            auxContext.setMaxResults(-1);
            auxContext.setNumPerPage(-1);
            auxLines.restore(auxContext, auxDq);
            updated = false;
            // Update the effectivity dates and supplier ID for price lines that
            // have changed, using PriceLineKey mapping.
            for (int i = 0; i < priceItemsVector.size(); i++) {
                PriceItemKey updatedPLBean = (PriceItemKey) priceItemsVector.elementAt(i);
                ListIterator li = auxLines.getIterator();
                // Search through the list, and change only the auxiliary lines
                // for this PriceLineKey
                while (li.hasNext()) {
                    AuxPriceLineBean auxBean = (AuxPriceLineBean) li.next();
                    // Auxiliary lines are matched by parent line key, not by dates, so they follow
                    // their parent even when other lines share its old dates. getParentLineKey()
                    // is dereferenced, so every restored auxiliary line must have one.
                    if (auxBean.getParentLineKey().equals(updatedPLBean.getPriceListLineKey())) {
                        Timestamp startDate = updatedPLBean.getStartDate();
                        Timestamp endDate = updatedPLBean.getEndDate();
                        Long supplierID = updatedPLBean.getSupplierID();
                        auxBean.setStartDate(startDate);
                        auxBean.setEndDate(endDate);
                        auxBean.setSupplierID(supplierID);
                        updated = true;
                    }
                }
            }
            if (updated) {
                DataContext dc = new DataContext();
                auxLines.persist(dc);
            }
        } catch (ICCException icce) {
            throw new PricingAdminException(icce);
        }
    }

    /**
     * Checks that cloning an existing PriceLine would not create a duplicate effectivity.
     * 
     * @param priceListKey the unique Price List ID
     * @param priceLineKey the unique Price Line ID
     * @param SKU the unique Product ID
     * @param tsStart the start date of the price line
     * @param tsEnd the end date of the price line
     * @param cloneRules true to clone pricing rules
     * 
     */
    public void clonePriceLine(Long priceListKey, Long priceLineKey, String SKU, Timestamp tsStart, Timestamp tsEnd, boolean cloneRules) throws PricingAdminException {
        // Runs only the date-only duplicate check for the SKU. It throws when a primary or tiered
        // line already has exactly tsStart and tsEnd, and otherwise returns without writing.
        try {
            if (isThereADuplicateEffectivity(priceListKey, SKU, tsStart, tsEnd)) {
                String[] args = { SKU };
                throw new DuplicatePriceLineEffectivityException(MessageFormat.format(rb.getString("CMGT_E_DUPLICATE_EFFECTIVITY_DATE"), args));
            }
        } catch (ICCException icce) {
            throw new PricingAdminException(icce);
        }
    }

    /**
     * Clone an existing PriceLine.
     * 
     * @param pageNum the current page of the price list lines
     * @param priceListKey the unique Price List ID
     * @param priceLineKey the unique Price Line ID
     * @param SKU the unique Product ID
     * @param tsStart the start date of the price line
     * @param tsEnd the end date of the price line
     * @param cloneRules true to clone pricing rules
     * 
     */
    public PriceLinesBean clonePaginatedPriceLine(int pageNum, Long priceListKey, Long priceLineKey, String SKU, Timestamp tsStart, Timestamp tsEnd, boolean cloneRules)
            throws PricingAdminException {

        return clonePaginatedPriceLine(pageNum, priceListKey, priceLineKey, SKU, tsStart, tsEnd, cloneRules, false, null);
    }

    /**
     * Clone an existing PriceLine.
     * 
     * @param pageNum the current page of the price list lines
     * @param priceListKey the unique Price List ID
     * @param priceLineKey the unique Price Line ID
     * @param SKU the unique Product ID
     * @param tsStart the start date of the price line
     * @param tsEnd the end date of the price line
     * @param cloneRules true to clone pricing rules
     * @param cloneAuxPrices true to clone auxiliary pricing lines
     * @param supplierID the supplier identifier of the cloned price line
     * 
     */
    @Override
    public PriceLinesBean clonePaginatedPriceLine(int pageNum, Long priceListKey, Long priceLineKey, String SKU, Timestamp tsStart, Timestamp tsEnd, boolean cloneRules, boolean cloneAuxPrices,
            Long supplierID) throws PricingAdminException {
        // All duplicate checks run before anything is written. When a supplier is given, only a
        // line with the same SKU, dates and supplier blocks the clone. Without a supplier, the
        // second check also rejects any line with the same SKU and dates, whatever its supplier.
        // Both checks look at primary and tiered rows only.
        try {
            if (isThereADuplicateEffectivityAndSupplier(priceListKey, SKU, tsStart, tsEnd, supplierID)) {
                // There is a duplicate effectivity and supplier id..
                String[] args = { SKU };
                throw new DuplicatePriceLineEffectivityException(MessageFormat.format(rb.getString("CMGT_E_DUPLICATE_EFFECTIVITY_DATE_AND_SUPPLIER"), args));
            }

            if (supplierID == null && isThereADuplicateEffectivity(priceListKey, SKU, tsStart, tsEnd)) {
                String[] args = { SKU };
                throw new DuplicatePriceLineEffectivityException(MessageFormat.format(rb.getString("CMGT_E_DUPLICATE_EFFECTIVITY_DATE"), args));
            }

            // Callers pass a one-based page number, while the cached page read takes pageNum - 1.
            // This is the same numbering printPriceListLines uses when it asks for page 1 after
            // printing the first page.
            PriceLinesBean pb = getPagedPrimaryPrices(pageNum - 1);
            PriceLineListBean pllb = (PriceLineListBean) pb.getListBean();
            PriceLineBean plb = getPriceLine(priceLineKey, SKU, priceListKey);

            // Only one-time price lines are cloned. For any other price type, null is returned
            // before anything has been persisted.
            if (!isOneTimePrice(plb)) {
                return null;
            }

            // The PriceLineBean overload keeps the source's price type code, so the clone stays
            // one-time. It must be persisted before the re-read that follows. That re-read must
            // come before the rules are cloned, because the cloned rules carry the same SKU, dates
            // and supplier.
            PriceLineBean clonedPlb = clonePriceLineBean(plb, tsStart, tsEnd, supplierID);
            clonedPlb.persist();

            // re-read the cloned price line so that its price line key is set
            clonedPlb = getPriceLine(priceListKey, SKU, tsStart, tsEnd, supplierID);

            IAuxiliaryPrices auxPricesAPI = null;
            AuxPriceLineListBean auxBeans = null;
            AuxPriceLineListBean clonedAuxBeans = null;
            ArrayList auxPricesAsPLBeans = null;

            /*
             * -Find the "added to" index. this way it will be added to the shown price line list too!
             */
            ListIterator it = pllb.getIterator();
            // ListIterator.add inserts right after the element just returned, so the clone appears
            // directly below its source on the shown page. When the source is not on this page,
            // the clone is appended at the end.
            boolean cloneAdded = false;
            while (it.hasNext()) {
                PriceLineBean curBean = (PriceLineBean) it.next();
                Long pllKey = curBean.getPriceListLineKey();
                if (pllKey != null && priceLineKey != null) {
                    if (curBean.getPriceListLineKey().longValue() == priceLineKey.longValue()) {
                        // This is the bean
                        it.add(clonedPlb);
                        cloneAdded = true;
                    }
                }
            }

            if (!cloneAdded) {
                pllb.addPriceLine(clonedPlb);
            }

            pllb.persist();

            if (cloneRules) {
                // Rules are looked up with the source line's dates and supplier, then copied onto
                // the new window. The PriceLineOnlyBean overload sets the one-time price type code
                // on each copy.
                PriceLineOnlyListBean pllb1 = getAllPriceRulesBySKU(priceListKey, plb.getSKU(), plb.getStartDate(), plb.getEndDate(), plb.getSupplierID());
                // the rules are cloned too but with a new date range...
                PriceLineOnlyListBean clonedPllb = clonePriceLineListBean(pllb1, tsStart, tsEnd, supplierID); 
                clonedPllb.persist();
            }

            Timestamp clonedStartDate = clonedPlb.getStartDate();
            Timestamp clonedEndDate = clonedPlb.getEndDate();

            if (cloneAuxPrices) {
                if (LOG.isDebugEnabled()) {
                    LOG.debug("About to clone auxiliary pricelines for the newly cloned one-time price " + clonedPlb.getPriceListLineKey());
                }

                /* clone auxiliary price lines */
                auxPricesAPI = (IAuxiliaryPrices) OMWrapper.getObject(IAuxiliaryPrices.class);

                // retrieve the auxiliary price line list bean
                auxBeans = auxPricesAPI.getAuxiliaryPricesByParentPriceLine(plb.getPriceListLineKey());

                // clone the auxiliary price lines onto the cloned price line
                clonedAuxBeans = auxPricesAPI.cloneAuxPriceLineListBean(auxBeans, clonedPlb.getPriceListLineKey(), clonedStartDate, clonedEndDate, clonedPlb.getSupplierID());

                // now persist the auxiliary price line list bean
                if (clonedAuxBeans.getCount() > 0) {
                    clonedAuxBeans.persist();
                }
            }
            Timestamp currentTime = new Timestamp(new Date().getTime());
            // make sure the price line should be included in the cache
            if ((clonedStartDate == null || currentTime.compareTo(clonedStartDate) >= 0) && (clonedEndDate == null || currentTime.compareTo(clonedEndDate) <= 0)) {
                IPricingEventProducer eventProd = (IPricingEventProducer) OMWrapper.getObject(IPricingEventProducer.class);
                eventProd.createProductPricingModifiedEvent(clonedPlb.getSKU(), priceListKey);
                return pb;
            } else {
                return pb;
            }
        } catch (DuplicatePriceLineEffectivityException de) {
            throw de;
        } catch (ICCException icce) {
            throw new PricingAdminException(icce);
        }
    }

    /**
     * Verifies that no duplicate Supplier & Effectivity Dates will be applied to the given SKUs
     * 
     * @param priceItemsVector the Vector of updated Price Lines
     */
    public void verifyDupEffDatesAndSuppliers(Vector priceItemsVector) throws PricingAdminException {
        // Loads the primary one-time lines for every SKU and price list pair in the vector. The
        // batch is rejected if any stored line has exactly an item's SKU, start, end and supplier,
        // with null matching only null. No line is excluded by its key, so an item whose dates and
        // supplier are unchanged matches its own stored line and is reported as a duplicate.
        try {
            PriceLineOnlyListBean priceLines = (PriceLineOnlyListBean) OMWrapper.getObject(PriceLineOnlyListBean.class);
            // First restore the primary one-time price lines for the given SKUs
            IDsQuery dq = null;
            boolean useWildCard = false;
            dq = getQueryBySKUAndPricelist(priceItemsVector, useWildCard);
            DataContext context = new DataContext();
            context.setMaxResults(-1);
            context.setNumPerPage(-1);
            priceLines.insertSort("EndDate", true);
            priceLines.restore(context, dq);
            boolean neededLinesFound = false;
            // Search through the list for lines with the same SKU, effectivity
            // dates and supplier as an updated item
            for (int i = 0; i < priceItemsVector.size(); i++) {
                PriceItemKey updatedItem = (PriceItemKey) priceItemsVector.elementAt(i);
                Timestamp updatedStartDate = updatedItem.getStartDate();
                Timestamp updatedEndDate = updatedItem.getEndDate();
                Long updatedSupplierID = updatedItem.getSupplierID();
                ListIterator li = priceLines.getIterator();
                while (li.hasNext()) {
                    PriceLineOnlyBean plBean = (PriceLineOnlyBean) li.next();
                    if (plBean.getSKU().equals(updatedItem.getSKU())) {
                        // This is set on a SKU match alone, before any dates are compared. If no
                        // loaded line shares a SKU with any item, the generic not-found error
                        // below is thrown instead of returning normally.
                        neededLinesFound = true;
                        Timestamp startDate = plBean.getStartDate();
                        Timestamp endDate = plBean.getEndDate();
                        Long supplierID = plBean.getSupplierID();
                        boolean startDateMatch = false;
                        boolean endDateMatch = false;
                        boolean supplierMatch = false;
                        // now check for each of the match statuses
                        if ((startDate == null && updatedStartDate == null) || (startDate != null && startDate.equals(updatedStartDate))) {
                            startDateMatch = true;
                        }
                        if ((endDate == null && updatedEndDate == null) || (endDate != null && endDate.equals(updatedEndDate))) {
                            endDateMatch = true;
                        }
                        if (supplierID == null && updatedSupplierID == null || supplierID != null && supplierID.equals(updatedSupplierID)) {
                            supplierMatch = true;
                        }
                        // now check for a single match
                        if (startDateMatch && endDateMatch && supplierMatch) {
                            String[] args = { plBean.getSKU() };
                            throw new DuplicatePriceLineEffectivityException(MessageFormat.format(rb.getString("CMGT_E_DUPLICATE_EFFECTIVITY_DATE_AND_SUPPLIER"), args));
                        }
                    }
                }
            }
            if (!neededLinesFound) {
                // throw generic error
                String[] args = null;
                throw new PricingAdminException(MessageFormat.format(rb.getString("CMGT_E_LINES_FOR_DUPLICATE_CHECK_NOT_FOUND"), args));
            }
        } catch (PricingAdminException pae) {
            throw pae; // rethrow as is
        } catch (ICCException icce) {
            throw new PricingAdminException(icce);
        }
    }

    /**
     * Clone a price line list bean using the start and end dates <br>
     * 
     * @param pllBean the original price line list bean
     * @param tsStart the start date of the cloned price line list bean
     * @param tsEnd the end date of the cloned price line list bean
     */
    protected PriceLineOnlyListBean clonePriceLineListBean(PriceLineOnlyListBean pllBean, Timestamp tsStart, Timestamp tsEnd) throws ICCException {
        return clonePriceLineListBean(pllBean, tsStart, tsEnd, null);
    }

    /**
     * Clone a specified last price line list bean using the start, end dates and supplier id <br>
     * 
     * @param pllBean the original price line list bean
     * @param tsStart the start date of the cloned price line list bean
     * @param tsEnd the end date of the cloned price line list bean
     * @param supplierID the supplier id of the cloned price line list bean
     */
    protected PriceLineOnlyListBean clonePriceLineListBean(PriceLineOnlyListBean pllBean, Timestamp tsStart, Timestamp tsEnd, Long supplierID) throws ICCException {
        PriceLineOnlyListBean pllb = (PriceLineOnlyListBean) OMWrapper.getObject(PriceLineOnlyListBean.class);
        ListIterator li = pllBean.getIterator();
        while (li.hasNext()) {
            PriceLineOnlyBean plBean = (PriceLineOnlyBean) li.next();
            PriceLineOnlyBean plb = clonePriceLineBean(plBean, tsStart, tsEnd, supplierID);
            pllb.addPriceLineOnly(plb);
        }
        return pllb;
    }

    /**
     * Clone a specified PriceLineOnlyBean using the new start & end date.
     * 
     * @param plBean price line to be cloned
     * @param tsStart the start date of the price line
     * @param tsEnd the end date of the price line
     */
    protected PriceLineOnlyBean clonePriceLineBean(PriceLineOnlyBean plBean, Timestamp tsStart, Timestamp tsEnd) throws ICCException {
        return clonePriceLineBean(plBean, tsStart, tsEnd, null);
    }

    /**
     * Clone a specified PriceLineOnlyBean using the new start & end dates and supplier id
     * 
     * @param plBean price line to be cloned
     * @param tsStart the start date of the price line
     * @param tsEnd the end date of the price line
     * @param supplierID the supplier identifier for this priceline
     */
    protected PriceLineOnlyBean clonePriceLineBean(PriceLineOnlyBean plBean, Timestamp tsStart, Timestamp tsEnd, Long supplierID) throws ICCException {
        PriceLineOnlyBean plb = (PriceLineOnlyBean) OMWrapper.getObject(PriceLineOnlyBean.class);
        Long currentUserKey = SelnoliaAppEnv.getCurrentSession().getUser().getUserKey();
        plb.setPriceListKey(plBean.getPriceListKey());
        plb.setSKU(plBean.getSKU());
        plb.setUnitListPrice(plBean.getUnitListPrice());
        plb.setDiscount(plBean.getDiscount());
        plb.setPriceDifference(plBean.getPriceDifference());
        plb.setRuleVariable(plBean.getRuleVariable());
        plb.setRuleConstant(plBean.getRuleConstant());
        plb.setSecondRuleVariable(plBean.getSecondRuleVariable());
        plb.setSecondRuleConstant(plBean.getSecondRuleConstant());
        plb.setObsoleteDate(plBean.getObsoleteDate());
        plb.setReplacesKey(plBean.getReplacesKey());
        plb.setOwnedBy(currentUserKey);
        plb.setUpdatedBy(currentUserKey);
        plb.setCreatedBy(currentUserKey);
        plb.setActiveFlag(plBean.getActiveFlag());
        plb.setPricingStatus(plBean.getPricingStatus());
        plb.setRuleType(plBean.getRuleType());
        plb.setStartDate(tsStart);
        plb.setEndDate(tsEnd);
        plb.setSupplierID(supplierID);
        plb.setPricePriority(plBean.getPricePriority());
        // the cloned rule always gets the one-time price type code
        plb.setPTypeCode(IPriceType.ONE_TIME_PRICE_TYPE_CODE);
        return plb;
    }

    /**
     * Clone a specified PriceLineBean using the new start & end dates and supplier id, keeping its price type code
     * 
     * @param plBean price line to be cloned
     * @param tsStart the start date of the price line
     * @param tsEnd the end date of the price line
     * @param supplierID the supplier identifier for this priceline
     */
    protected PriceLineBean clonePriceLineBean(PriceLineBean plBean, Timestamp tsStart, Timestamp tsEnd, Long supplierID) throws ICCException {
        // The field copy is the same as in the PriceLineOnlyBean overload, except that the price
        // type code is kept from the source rather than forced to one-time.
        PriceLineBean plb = (PriceLineBean) OMWrapper.getObject(PriceLineBean.class);
        Long currentUserKey = SelnoliaAppEnv.getCurrentSession().getUser().getUserKey();
        plb.setPriceListKey(plBean.getPriceListKey());
        plb.setSKU(plBean.getSKU());
        plb.setUnitListPrice(plBean.getUnitListPrice());
        plb.setDiscount(plBean.getDiscount());
        plb.setPriceDifference(plBean.getPriceDifference());
        plb.setRuleVariable(plBean.getRuleVariable());
        plb.setRuleConstant(plBean.getRuleConstant());
        plb.setSecondRuleVariable(plBean.getSecondRuleVariable());
        plb.setSecondRuleConstant(plBean.getSecondRuleConstant());
        plb.setObsoleteDate(plBean.getObsoleteDate());
        plb.setReplacesKey(plBean.getReplacesKey());
        plb.setOwnedBy(currentUserKey);
        plb.setUpdatedBy(currentUserKey);
        plb.setCreatedBy(currentUserKey);
        plb.setActiveFlag(plBean.getActiveFlag());
        plb.setPricingStatus(plBean.getPricingStatus());
        plb.setRuleType(plBean.getRuleType());
        plb.setStartDate(tsStart);
        plb.setEndDate(tsEnd);
        plb.setSupplierID(supplierID);
        plb.setPricePriority(plBean.getPricePriority());
        plb.setPTypeCode(plBean.getPTypeCode());
        return plb;
    }

    /**
     * Clone a specified PriceLineBean using the new start & end date.
     * 
     * @param plBean price line to be cloned
     * @param tsStart the start date of the price line
     * @param tsEnd the end date of the price line
     */
    protected PriceLineBean clonePriceLineBean(PriceLineBean plBean, Timestamp tsStart, Timestamp tsEnd) throws ICCException {
        return clonePriceLineBean(plBean, tsStart, tsEnd, null);
    }

    /**
     * Return true if there is already a pricing line with the same SKU and effectivity dates
     * 
     * @param priceListKey the unique Price List ID
     * @param sku the unique Product ID
     * @param startDate the start date of the price line
     * @param endDate the end date of the price line
     */
    protected boolean isThereADuplicateEffectivity(Long priceListKey, String sku, Timestamp startDate, Timestamp endDate) throws ICCException {
        PriceLineOnlyListBean plBean = null;
        try {
            plBean = (PriceLineOnlyListBean) OMWrapper.getObject(PriceLineOnlyListBean.class);
            // Reuses the tiered-price query, so only primary and tiered rows with exactly these
            // dates count, and supplier is ignored. NoDataFoundException is treated as no
            // duplicate.
            IDsQuery q = getQueryForTieredPrices(priceListKey, sku, startDate, endDate);
            DataContext context = new DataContext();
            context.setMaxResults(-1);
            context.setNumPerPage(-1);
            plBean.restore(context, q);
        } catch (NoDataFoundException ndfe) {
            // no duplicate effectivity date..
            return false;
        }
        if (plBean != null && plBean.getCount() > 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Return true if there is already a pricing line with the same SKU, effectivity dates and supplier ID
     * 
     * @param priceListKey the unique Price List ID
     * @param sku the unique Product ID
     * @param startDate the start date of the price line
     * @param endDate the end date of the price line
     * @param supplierID the supplier id of the price line
     */
    protected boolean isThereADuplicateEffectivityAndSupplier(Long priceListKey, String sku, Timestamp startDate, Timestamp endDate, Long supplierID) throws ICCException {
        PriceLineOnlyListBean plBean = null;
        try {
            plBean = (PriceLineOnlyListBean) OMWrapper.getObject(PriceLineOnlyListBean.class);
            // Same check as isThereADuplicateEffectivity, with the supplier compared as well.
            IDsQuery q = getQueryForTieredPrices(priceListKey, sku, startDate, endDate, supplierID);
            DataContext context = new DataContext();
            context.setMaxResults(-1);
            context.setNumPerPage(-1);
            plBean.restore(context, q);
        } catch (NoDataFoundException ndfe) {
            // no duplicate effectivity date..
            return false;
        }
        if (plBean != null && plBean.getCount() > 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Retrieve the price line bean given the price list line key and sku
     */
    protected PriceLineBean getPriceLine(Long priceListLineKey, String sku, Long priceListKey) throws ICCException {
        PriceLineBean plBean = null;
        plBean = (PriceLineBean) OMWrapper.getObject(PriceLineBean.class);
        // The line is restored by the key fields set here: line key, price list and SKU.
        plBean.setPriceListLineKey(priceListLineKey);
        plBean.setPriceListKey(priceListKey);
        plBean.setSKU(sku);
        plBean.restore();
        return plBean;
    }

    /**
     * Retrieve the priceline that matches the priceListKey, SKU, startdate, enddate and supplier
     */
    protected PriceLineBean getPriceLine(Long priceListKey, String SKU, Timestamp start, Timestamp end, Long supplierID) throws ICCException {
        PriceLineBean plBean = null;
        plBean = (PriceLineBean) OMWrapper.getObject(PriceLineBean.class);

        // Matches on all five values. clonePaginatedPriceLine uses it after persisting a clone to
        // read back the clone's line key.
        IDsQuery q = QueryHelper.newWhereClause("PriceListKey", DsQueryOperators.EQUALS, priceListKey);
        q = QueryHelper.addWhereClause(q, DsQueryOperators.AND, "SKU", DsQueryOperators.EQUALS, SKU);
        q = QueryHelper.addWhereClause(q, DsQueryOperators.AND, "StartDate", DsQueryOperators.EQUALS, start);
        q = QueryHelper.addWhereClause(q, DsQueryOperators.AND, "EndDate", DsQueryOperators.EQUALS, end);
        q = QueryHelper.addWhereClause(q, DsQueryOperators.AND, "SupplierID", DsQueryOperators.EQUALS, supplierID);
        DataContext context = new DataContext();
        plBean.restore(context, q);
        return plBean;
    }

    /**
     * return tiered and conditional rules for the passed in priceListKey and SKU
     */
    protected PriceLineOnlyListBean getAllPriceRulesBySKU(Long priceListKey, String sku, Timestamp startDate, Timestamp endDate, Long supplierID) throws PricingAdminException {
        PriceLineOnlyListBean plBean = null;
        try {
            plBean = (PriceLineOnlyListBean) OMWrapper.getObject(PriceLineOnlyListBean.class);
            IDsQuery q = QueryHelper.newWhereClause("PriceListKey", DsQueryOperators.EQUALS, priceListKey);
            q = QueryHelper.addWhereClause(q, DsQueryOperators.AND, "SKU", DsQueryOperators.EQUALS, sku);
            q = QueryHelper.addWhereClause(q, DsQueryOperators.AND, "StartDate", DsQueryOperators.EQUALS, startDate);
            q = QueryHelper.addWhereClause(q, DsQueryOperators.AND, "EndDate", DsQueryOperators.EQUALS, endDate);
            q = QueryHelper.addWhereClause(q, DsQueryOperators.AND, "SupplierID", DsQueryOperators.EQUALS, supplierID);

            IDsQuery q1 = QueryHelper.newWhereClause("RuleType", DsQueryOperators.EQUALS, PRICING_RULE_TIERED);
            q1 = QueryHelper.addWhereClause(q1, DsQueryOperators.OR, "RuleType", DsQueryOperators.EQUALS, PRICING_RULE_CONDITIONAL);
            q = QueryHelper.joinWhereClauses(q, DsQueryOperators.AND, q1);
            DataContext context = new DataContext();
            context.setMaxResults(-1);
            context.setNumPerPage(-1);
            plBean.restore(context, q);
        } catch (ICCException icce) {
            throw new PricingAdminException(icce);
        }
        return plBean;
    }

    /**
     * A method for calculating the Unit Price of a product
     * 
     * @param int precision, BigDecimal p (Price), BigDecimal d (Discount), BigDecimal a (AbsDifference)
     * @return BigDecimal that represents a product's unit price.
     */
    @Override
    public BigDecimal getUnitPrice(int precision, BigDecimal p, BigDecimal d, BigDecimal a) {
        // Computes p × (1 + d/100) + a, rounded half up to precision digits. d is a percentage
        // added to the price and a is an absolute amount added after it. Example: p = 100, d =
        // -10, a = -5, precision 2 gives 100 × 0.90 − 5 = 85.00. A null price returns null, and a
        // null d or a counts as zero.
        if (p == null) {
            return null;
        }
        if (d == null) {
            d = new BigDecimal(0);
        }
        if (a == null) {
            a = new BigDecimal(0);
        }
        // The 0.01 factor is built from a double, so the unrounded product carries a long binary
        // tail. The setScale below is what brings the result back to precision digits.
        BigDecimal total = p.multiply((new BigDecimal(1.0)).add((new BigDecimal(0.01)).multiply(d)));
        total = total.add(a);
        total = total.setScale(precision, BigDecimal.ROUND_HALF_UP);
        return total;
    }

    /**
     * A method for determining whether a given PriceLineBean represents a one-time price
     * 
     * @param PriceLineBean bean
     * @return boolean
     */
    @Override
    public boolean isOneTimePrice(PriceLineBean bean) {
        // A bean with a null price type code throws here; only an exact match with
        // IPriceType.ONE_TIME_PRICE_TYPE_CODE returns true.
        Long priceTypeCode = bean.getPTypeCode();
        if (priceTypeCode.equals(IPriceType.ONE_TIME_PRICE_TYPE_CODE)) {
            return true;
        }
        return false;
    }

    /**
     * A method for determining whether a given PriceLineOnlyBean represents a one-time price
     * 
     * @param PriceLineOnlyBean bean
     * @return boolean
     */
    @Override
    public boolean isOneTimePrice(PriceLineOnlyBean bean) {
        // Only an exact match with IPriceType.ONE_TIME_PRICE_TYPE_CODE counts as one-time; a
        // null code returns false. The PriceLineOnlyBean copies made by clonePriceLineBean carry
        // that code.
        if (bean.getPTypeCode() != null && bean.getPTypeCode().equals(IPriceType.ONE_TIME_PRICE_TYPE_CODE)) {
            return true;
        }
        return false;
    }

    /**
     * Guards the price type code string handed to the batch beans. More than 3072 characters, or
     * more than 500 comma-separated tokens, throws. It never returns false, so a caller's if-block
     * runs whenever no exception is thrown. The string must not be null, since its length is read
     * first. An empty string passes with zero tokens, and StringTokenizer skips empty tokens, so
     * "A,,B" counts as two.
     */
    public boolean checkPriceTypeCodesString(String stringToCheck) throws PricingAdminException {
        // Use 3072 characters as the limit for the string
        if (stringToCheck.length() > 3072) {
            throw new PricingAdminException("The price type codes are too large, or there are too many, to fit " + "into the string that will be passed to the stored procedure.");
        }

        // Also, can't have more than 500 price type codes
        StringTokenizer strTok = new StringTokenizer(stringToCheck, ",");
        int numCodes = strTok.countTokens();
        if (numCodes > 500) {
            throw new PricingAdminException("The price type codes are too large, or there are too many, to fit " + "into the string that will be passed to the stored procedure.");
        }
        return true;
    }

}
