/*
 * Serves the price-line administration page: execute reads an "operation" request parameter and
 * dispatches to a get, search, update, delete, sort or clone handler that yields one page of price
 * lines as a PriceLinesBean. It then loads the price-list header, rules, auxiliary prices and
 * supplier names for that page, sets them as request attributes and forwards through callJSP. Form
 * rows are addressed by index, so update and delete reload the page named by currentPage and apply
 * a posted field such as linePrice2 to the third bean only when that row's lineKey matches the
 * bean's key. The last search type and string are kept in the session, so a later sort can replay
 * the same search in a new order. Handlers leave currentPage, schemaName, noQuery, sortBy and
 * sortOrder in instance fields that execute reads once the handler returns.
 */
package com.selnolia.reference.apps.pricingMgr.pricingAdmin.controller;

import com.selnolia.api.apps.pricingMgr.IAuxiliaryPrices;
import com.selnolia.api.apps.pricingMgr.PriceItemKey;
import com.selnolia.api.apps.pricingMgr.pricingAdmin.DuplicatePriceLineEffectivityException;
import com.selnolia.api.apps.pricingMgr.pricingAdmin.IPriceList;
import com.selnolia.api.apps.pricingMgr.pricingAdmin.IPriceListLines;
import com.selnolia.api.apps.pricingMgr.pricingAdmin.IPricingEventProducer;
import com.selnolia.api.apps.pricingMgr.pricingAdmin.PricingAdminException;
import com.selnolia.api.apps.pricingMgr.pricingAdmin.PricingAdminInvalidCategoryException;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.i18nbase.SelnoliaI18N;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.bean.simple.IRdAuxPriceLineList;
import com.selnolia.bean.simple.IRdPriceLineRulesList;
import com.selnolia.bean.simple.PriceLineBean;
import com.selnolia.bean.simple.PriceListHeaderBean;
import com.selnolia.dcm.caf.controller.ForwardController;
import com.selnolia.dcm.core.SelnoliaAppEnv;
import com.selnolia.dcm.core.ControllerException;
import com.selnolia.reference.apps.pricingMgr.pricingAdmin.bean.PriceLineAuxPricesBean;
import com.selnolia.reference.apps.pricingMgr.pricingAdmin.bean.PriceLineRulesBean;
import com.selnolia.reference.apps.pricingMgr.pricingAdmin.bean.PriceLineSearchBean;
import com.selnolia.reference.apps.pricingMgr.pricingAdmin.bean.PriceLinesBean;

import java.io.IOException;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.ListIterator;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Controller for the PriceList and PriceLine Administration Pages.
 */
public class PriceLineEditController extends ForwardController {
    /**
     * Used only for the debug messages written while checked rows are erased in markDeletedLines.
     */
    private static final Logger log = LogManager.getLogger(PriceLineEditController.class);

    /**
     * Values of the "operation" request parameter, matched case-insensitively in execute; a
     * missing or empty parameter is treated as OPERATION_GET, and any other unmatched value raises
     * CMGT_E_UNKNOWN_OPERATION.
     */
    protected static final String OPERATION_GET = "get";
    protected static final String OPERATION_SEARCH = "search";
    protected static final String OPERATION_UPDATE = "update";
    protected static final String OPERATION_DELETE = "delete";
    protected static final String OPERATION_SORT = "sort";
    protected static final String OPERATION_CLONE = "clone";

    /**
     * PAGE_NUMBER names both the request parameter read by getPageNumber and the attribute execute
     * sets from currentPage; MORE_RESULTS carries whether the displayed bean reports further
     * pages.
     */
    protected static final String PAGE_NUMBER = "pgno";
    protected static final String MORE_RESULTS = "moreResults";

    /**
     * CURRENT_PAGE is the one-based page the user was viewing when submitting an update or delete,
     * so those handlers reload exactly that page before matching posted rows to beans by index.
     */
    protected static final String CURRENT_PAGE = "currentPage";
    /**
     * Parsed again on every getPriceListKey call and echoed back as a request attribute when
     * present.
     */
    protected static final String PRICE_LIST_KEY = "priceListKey";
    protected static final String SCHEMA_NAME = "schemaName";

    protected static final int STARTING_PAGE = 1;

    /**
     * One-based page reported after the operation; changed only by a successful getPaginatedPrices
     * call or by the reset to STARTING_PAGE at the start of a search, so the product, category and
     * priority searches report whatever value it already holds.
     */
    protected int currentPage = STARTING_PAGE;
    /**
     * Bean schema passed to the pricing API; execute lets the SCHEMA_NAME parameter override it
     * unless empty or the literal "null", while every search method and getEmptyPriceLinesBean set
     * it back to this same default.
     */
    protected String schemaName = "com.selnolia.bean.simple.PriceLineListBean";
    /**
     * Set only by getEmptyPriceLinesBean; when true, execute skips asking the bean for more pages
     * and reports MORE_RESULTS as false.
     */
    protected boolean noQuery = false;

    protected static final String CACHE_QUERY_DATA_KEY = "LAST_QUERY_DATA";

    /**
     * Search types accepted by searchPriceListLines and replayed by sortPriceListLines; for
     * SEARCH_BYPRIORITY the search string must parse as a Long, otherwise an ICCException names
     * the bad string.
     */
    protected static final String SEARCH_TYPE = "searchType";
    protected static final String SEARCH_BYID = "byID";
    protected static final String SEARCH_BYCATEGORY = "byCategory";
    protected static final String SEARCH_BYPRIORITY = "PricePriority";
    protected static final String SEARCH_STRING = "searchString";
    /**
     * Request parameter holding a numeric category ID; when non-empty, searchByCategory uses it
     * and ignores the typed category name.
     */
    protected static final String SELECTED_CATEGORY = "selectedCategory";

    /**
     * Sort parameters are read only by the sort operation; otherwise getSortBy and getIsAscending
     * fall back to sorting by SKU in ascending order.
     */
    protected static final String SORT_BY = "sortBy";
    protected static final String SORT_ORDER = "sortOrder";
    protected static final String SORT_ORDER_ASCENDING = "ascending";
    protected static final String SORT_ORDER_DESCENDING = "descending";
    protected static final String DEF_SORT_BY = "SKU";
    protected static final String DEF_SORT_ORDER = SORT_ORDER_ASCENDING;

    protected static final String PRODUCT_ID = "ProductID";
    protected static final String PRODUCT_NAME = "ProductName";
    /**
     * Bundle for this page's error messages; getListCreateException shadows the name with a local
     * bundle of common messages, and getProductsWithRules shadows it with a local rules bean.
     */
    protected ResourceBundle rb = SelnoliaI18N.getBundle("com.selnolia.reference.apps.pricingMgr.pricingAdmin.PricingAdminResourceBundle");

    /**
     * Sort column and order for this request; getSortBy and getIsAscending write the defaults into
     * them, so once a search has run they are non-null when execute copies them to request
     * attributes.
     */
    protected String sortBy = null;
    protected String sortOrder = null;

    /**
     * Session key under which saveSearchCriteria stores the last search type and string, which
     * sortPriceListLines reads back to replay that search.
     */
    protected static final String SEARCH_CRITERIA = "searchCriteria";
    protected static final String WARNING_MSG = "warningMessage";
    protected static final String PRICE_LIST_HEADERBEAN = "PriceListHeaderBean";

    /**
     * Builds the generic list-display error from the common bundle; getPaginatedPrices throws it
     * when a requested page cannot be loaded.
     */
    protected ICCException getListCreateException() {
    	ResourceBundle rb = SelnoliaI18N.getBundle("com.selnolia.api.apps.appUtils.CommonResourceBundle");
        return new ICCException(rb.getString("CMGT_E_LIST_DISPLAY_ERROR"));
    }

    /**
     * Parses pgno and returns STARTING_PAGE when it is missing, empty or unparseable, so "abc"
     * gives 1 and "3" gives 3; a negative value such as "-2" passes through unchanged.
     */
    protected int getPageNumber() {
        try {
            String pageNumber = request.getParameter(PAGE_NUMBER);
            if ( (pageNumber == null) || (pageNumber.compareTo("")==0) ){
                   return STARTING_PAGE;
            }
            return (new Integer(pageNumber)).intValue();
        }
        catch (Exception e) {
                return STARTING_PAGE;
        }
    }

    /**
     * Unlike getPageNumber, returns -1 for a missing or empty value, which getListFromCache turns
     * into null and getPaginatedPrices into the list-display exception; a non-numeric value lets
     * NumberFormatException propagate.
     */
    protected int getCurrentPageNumber() {
        String pageNumber = request.getParameter(CURRENT_PAGE);
        if ( (pageNumber == null) || (pageNumber.compareTo("")==0) ){
               return -1;
        }
        return (new Integer(pageNumber)).intValue();
    }

    /**
     * Returns null for a missing or empty key; a non-numeric key throws NumberFormatException.
     */
    protected Long getPriceListKey(){
        String priceListKey = request.getParameter(PRICE_LIST_KEY);
        if ( (priceListKey == null) || (priceListKey.compareTo("")==0) ){
               return null;
        }
        return new Long(priceListKey);
    }

    /**
     * Same null-for-empty rule as getPriceListKey, applied to a caller-supplied string.
     */
    protected Long getCategoryID(String categoryID){
        if ( (categoryID == null) || (categoryID.compareTo("")==0) ){
               return null;
        }
        return new Long(categoryID);
    }

    /**
     * Fetches one page of primary prices through the pricing API using the current schemaName; for
     * example, page 3 is requested as API index 2, and a page below 1 returns null without calling
     * the API.
     */
    protected PriceLinesBean getListFromCache(int pageNum)
			throws ICCException
	{
		// page numbers start at 1; the API pages are zero-based
		if (pageNum < 1) {
		    return null;
		}

		IPriceListLines api = (IPriceListLines)OMWrapper.getObject(IPriceListLines.class);
        api.setSchemaName(schemaName);
        PriceLinesBean list = api.getPagedPrimaryPrices(pageNum - 1);

		return list;
    }

    /**
     * Turns a null page from getListFromCache, such as for page 0 or -1, into the list-display
     * exception instead of returning null.
     */
    protected PriceLinesBean getPaginatedPrices(int pageNum)
			throws ICCException
	{
		PriceLinesBean listBean = getListFromCache(pageNum);
		if (listBean == null) {
			ICCException e = getListCreateException();
			throw e;
		}
	    //  PriceLinesBean is already positioned at pageNum
		// 	so set the currentPage here. This way if PriceLinesBean throws
		//	exception like no moreResults etc current page won't be changed.

		currentPage = pageNum;

		return listBean;
    }

    /**
     * Entry point for each request: dispatches on the operation parameter, then builds every
     * attribute the JSP needs around the resulting bean and forwards. An exception escaping a
     * handler skips all attribute setup and callJSP.
     */
    @Override
    public void execute()
        throws IOException,
        ICCException,
        ControllerException
    {
        String operation = request.getParameter("operation");
        if((operation == null)|| (operation.length() == 0))
            operation = OPERATION_GET;

        // Empty values and the literal string "null" leave the current schemaName in place.
        String sName = request.getParameter(SCHEMA_NAME);
        if (sName != null && sName.length() > 0 && !sName.equals("null"))
            schemaName = sName;

        PriceLinesBean plb = null;

        if(OPERATION_GET.equalsIgnoreCase(operation))
        {
            plb = getPriceListLines();
        }
        else if(OPERATION_SEARCH.equalsIgnoreCase(operation))
        {
            // A search starts again from the first page, so a new result set is not reported under
            // the page number of a previous one.
            currentPage = STARTING_PAGE;
            try {
                plb = searchPriceListLines();
            }
            catch (PricingAdminInvalidCategoryException ice) {
            	// An unknown category still renders the page: an empty bean with noQuery set, plus
            	// the exception's user message as warningMessage.
            	plb = getEmptyPriceLinesBean();
            	String msg = ice.getUserMessage();
                request.setAttribute("warningMessage", msg);

            }
        }
        else if(OPERATION_UPDATE.equalsIgnoreCase(operation))
        {
            plb = updatePriceListLines();
        }
        else if(OPERATION_DELETE.equalsIgnoreCase(operation))
        {
            plb = deletePriceListLines();
        }
        else if(OPERATION_SORT.equalsIgnoreCase(operation))
        {
            plb = sortPriceListLines();
        }
        else if(OPERATION_CLONE.equalsIgnoreCase(operation))
        {
            plb = clonePriceListLine();
        }
        else {
        	throw new PricingAdminException(rb.getString("CMGT_E_UNKNOWN_OPERATION"));
        }


        // Stays false when no query ran or no bean was produced, for example when a sort finds no
        // saved criteria and returns null.
        boolean bMoreResults = false;
        if (!noQuery && (plb != null)) {
            bMoreResults = plb.morePages();
        }

        // Read once here and used for both the rules lookup and the echoed attribute.
        Long priceListKey = getPriceListKey();

        // get the price list header info
        //
        PriceListHeaderBean plh = getPriceListHeader();
        // getPriceListHeader takes a blank header bean from the object manager when no key was
        // supplied, so this attribute is set in both cases.
        request.setAttribute("PriceListHeaderBean", plh);

        // get all products with rules applied to them
        //
        PriceLineRulesBean rules = getProductsWithRules(priceListKey, plb);

        // Get the auxiliary info for the prices.
        PriceLineAuxPricesBean auxPricesInfoBean = getAuxPricelinesForPrices(plb);

        // prepare for supplier title display
        ArrayList supplierIds = PriceListUtils.getPriceLineSupplierIdList(plb);
        // Supplier IDs found on the page's lines are resolved to display names, keyed by ID.
        HashMap supplierIDMap = PriceListUtils.getSupplierIDtoNameMap(supplierIds);
        request.setAttribute("PriceLinesSupplierIDs", supplierIDMap);

        // check if user has editing permission for this supplier
        Boolean bCanEditSupplier = PriceListUtils.canCurrentUserEditSupplier();
        // Edit permission of the current user for suppliers, passed through to the JSP.
        request.setAttribute("CanEditSupplier", bCanEditSupplier);

        // The bean can be null here, for example after a sort with no saved criteria; the rules,
        // auxiliary-price and supplier lookups above were handed it as is.
        request.setAttribute("PriceLinesBean", plb);
        request.setAttribute("PriceLineRulesBean", rules);
        request.setAttribute("AuxPricesInfoBean", auxPricesInfoBean);
        // Reports currentPage as left by the handler, not the requested pgno.
        request.setAttribute(PAGE_NUMBER, new Integer(currentPage));
        request.setAttribute(MORE_RESULTS, new Boolean(bMoreResults));
        request.setAttribute(SCHEMA_NAME, schemaName);
        if(priceListKey != null)
           request.setAttribute(PRICE_LIST_KEY, priceListKey);
        if(sortBy != null)
           request.setAttribute(SORT_BY, sortBy);
        if(SORT_ORDER != null)
           request.setAttribute(SORT_ORDER, sortOrder);
        // Forwards to the view only after all attributes are set.
        callJSP();
    }

    /**
     * Handles the get operation: with a non-empty pgno it reloads that page from the API's paged
     * result; without one it runs a product search with a null product ID and the default sort,
     * then records the request's search parameters in the session.
     */
    protected PriceLinesBean getPriceListLines()
        throws ICCException
    {
        PriceLinesBean plb = null;
        int pageNum = getPageNumber();

        // If there is a "pgno" field in the request then redisplay the current page.
        String pageNumber = request.getParameter(PAGE_NUMBER);
        if ( (pageNumber != null) && (pageNumber.compareTo("")!=0) )
        {
            plb = getPaginatedPrices(pageNum);
        }
        else
        {
            // Otherwise, this is a branch to the price list line management screen from
            // the history screen or from a different pricing screen.
            plb = searchByProductID(null, getSortBy(), getIsAscending());
            // Stores the search type and string, possibly null, so that a later sort replays this
            // as a product search with a null product ID.
            saveSearchCriteria();
        }
        return plb;
    }

    /**
     * Handles the search operation: both searchType and searchString must be present, the string
     * is trimmed, the type selects the search, and the criteria are saved only after the search
     * returns without an exception.
     */
    protected PriceLinesBean searchPriceListLines()
        throws ICCException
    {
        PriceLinesBean plb = null;
        String searchType = request.getParameter(SEARCH_TYPE);
        String searchString = request.getParameter(SEARCH_STRING);
        // Only an absent parameter is rejected here; an empty search string passes this check.
        if ( (searchType == null) || (searchString == null) ){
    	   throw new PricingAdminException(rb.getString("CMGT_E_EMPTY_SEARCH_STRING"));
        }

        // trim the space
        searchString = searchString.trim();

        if(SEARCH_BYID.equalsIgnoreCase(searchType))
        {
            plb = searchByProductID(searchString, getSortBy(), getIsAscending());
        }
        else if(SEARCH_BYCATEGORY.equalsIgnoreCase(searchType))
        {
            plb = searchByCategory(searchString, getSortBy(), getIsAscending());
        }
        else if(SEARCH_BYPRIORITY.equalsIgnoreCase(searchType))
        {
        	// Priority search needs a whole number: " 7 " is trimmed to "7" and becomes 7L, while
        	// "high" fails with an ICCException naming the input.
        	Long pricePriority = null;
        	try {
        		pricePriority = new Long(searchString);
        	}
        	catch (NumberFormatException ne) {
                throw new ICCException("Invalid string " + searchString + " for priority search.");
        	}
            plb = searchByPriority(pricePriority, getSortBy(), getIsAscending());
        }
        else {
        	throw new PricingAdminException(rb.getString("CMGT_E_UNKNOWN_SEARCH_TYPE"));
        }

        saveSearchCriteria();
        return plb;
    }

    /**
     * Handles update: reloads the page the user edited, copies row data onto its beans, checks
     * lines whose dates or supplier changed for duplicate effectivity, and only then persists,
     * raises a pricing-modified event and applies the new effectivity dates.
     */
    protected PriceLinesBean updatePriceListLines()
        throws ICCException
    {
        PriceLinesBean plb = null;
        int pageNum = getCurrentPageNumber();
        plb = getPaginatedPrices(pageNum);

        // Filled by updateEditedData with the changed lines, and with their original dates and
        // supplier IDs keyed by price line key.
        Vector newEffectivityDatePriceLines = new Vector();
        Hashtable plKey2OrigEffectivityDates = new Hashtable();
        Hashtable plKey2OrigSupplierIDs = new Hashtable();
        plb = updateEditedData(plb, newEffectivityDatePriceLines, plKey2OrigEffectivityDates, plKey2OrigSupplierIDs);

        // check duplicate effectivity date prior to save
        IPriceListLines api = (IPriceListLines)OMWrapper.getObject(IPriceListLines.class);
        // On a duplicate, the edits are not persisted: the warning is shown and the page is
        // rebuilt by getPriceListLines from pgno, or as a fresh product search if pgno is absent.
        if (newEffectivityDatePriceLines.size() > 0) {
        	try {
        	    api.verifyDuplicateEffectivityDates(getPriceListKey(),newEffectivityDatePriceLines);
            }
            catch (DuplicatePriceLineEffectivityException dpee) {
                String msg = dpee.getUserMessage();
                request.setAttribute("warningMessage", msg);
                plb = getPriceListLines();
                return plb;
            }
        }

        // Beans are persisted only after the duplicate check passed or was not needed.
        plb.persist();

        IPricingEventProducer eventProd = (IPricingEventProducer)OMWrapper.getObject(IPricingEventProducer.class);
        eventProd.createProductPricingModifiedEvent(plb, getPriceListKey());

        if (newEffectivityDatePriceLines.size() > 0) {
        	// Runs only when some line changed, and receives the original dates and supplier IDs
        	// captured before updateEditedData modified the beans.
        	api.applyNewEffectivityDates(getPriceListKey(),newEffectivityDatePriceLines, plKey2OrigEffectivityDates, plKey2OrigSupplierIDs);
        }

        return plb;
    }

    /**
     * Handles delete: reloads the edited page, erases checked rows and persists; if any row was
     * erased, it then removes the rules and auxiliary prices tied to those lines and raises a
     * pricing-modified event for their SKUs.
     */
    protected PriceLinesBean deletePriceListLines()
        throws ICCException
    {
        PriceLinesBean plb = null;
        int pageNum = getCurrentPageNumber();
        plb = getPaginatedPrices(pageNum);
        Vector deletedPrices = new Vector();	// vector of PriceItemKey objects
        ArrayList deletedPricelines = new ArrayList(); // list of priceline keys (Long)
        plb = markDeletedLines(plb, deletedPrices, deletedPricelines);
        plb.persist();

        // delete the rules associated with deleted price lines
        if (deletedPrices.size() > 0) {
        	// Rules are removed by PriceItemKey (SKU, start date, end date, supplier), while
        	// auxiliary prices are removed by price line key.
        	Long priceListKey = getPriceListKey();
        	IPriceListLines api = (IPriceListLines)OMWrapper.getObject(IPriceListLines.class);
        	api.deleteRulesForSKUs(priceListKey, deletedPrices);

        	// delete the associated auxiliary pricelines
        	IAuxiliaryPrices auxapi = (IAuxiliaryPrices)OMWrapper.getObject(IAuxiliaryPrices.class);
        	auxapi.deleteAuxiliaryPrices(deletedPricelines);

        	// extract the SKUs from the PriceItemKey objects
        	ArrayList modifiedSkus = new ArrayList();
            // A SKU is added once per deleted line, so two deleted lines for the same SKU add it
            // twice.
            Enumeration e = deletedPrices.elements();
            while (e.hasMoreElements()) {
                PriceItemKey priceInfo = (PriceItemKey)e.nextElement();
                modifiedSkus.add(priceInfo.getSKU());
            }

            // create pricing modified event for the deleted skus
        	IPricingEventProducer eventProd = (IPricingEventProducer)OMWrapper.getObject(IPricingEventProducer.class);
        	eventProd.createProductPricingModifiedEvent(modifiedSkus, priceListKey);
        }
        return plb;
    }

    /**
     * Convenience overload that passes a null sort column and ascending as false.
     */
    protected PriceLinesBean searchByProductID(String productID)
        throws ICCException
    {
    	return searchByProductID(productID, null, false);
    }

    /**
     * Loads primary prices for the product ID within the requested price list, sorted as given;
     * getPriceListLines and the sort fallback call this with a null product ID.
     */
    protected PriceLinesBean searchByProductID(String productID, String sortOrder, boolean ascending)
        throws ICCException
    {
    	PriceLinesBean plb = null;
        // Resets schemaName so that execute and later paging use the list bean schema even if the
        // request supplied another.
        schemaName = "com.selnolia.bean.simple.PriceLineListBean";
        Long priceListKey = getPriceListKey();

        // default to key 0 when no price list is given
        if (priceListKey == null) {
        	priceListKey = new Long(0);
        }

        IPriceListLines api = (IPriceListLines)OMWrapper.getObject(IPriceListLines.class);
        plb = api.getPrimaryPricesBySKU(priceListKey, productID, sortOrder, ascending, schemaName);

        return plb;
    }

    /**
     * The single priority is wrapped in a one-element list because the API takes a list of
     * priorities.
     */
    protected PriceLinesBean searchByPriority(Long priority, String sortOrder, boolean ascending)
        throws ICCException
    {
    	PriceLinesBean plb = null;
        schemaName = "com.selnolia.bean.simple.PriceLineListBean";
        Long priceListKey = getPriceListKey();

        // default to key 0 when no price list is given
        if (priceListKey == null) {
        	priceListKey = new Long(0);
        }

        IPriceListLines api = (IPriceListLines)OMWrapper.getObject(IPriceListLines.class);
        ArrayList priorities = new ArrayList();
        priorities.add(priority);
        plb = api.getPrimaryPricesByPriority(priceListKey, priorities, sortOrder, ascending, schemaName);

        return plb;
    }

   protected PriceLinesBean searchByCategory(String category)
        throws ICCException
    {
   	   return searchByCategory(category, null, false);
    }

   /**
    * Resolves the category from the SELECTED_CATEGORY parameter or, failing that, by name through
    * the API, and throws PricingAdminInvalidCategoryException when neither yields an ID; execute
    * turns that into an empty page with a warning.
    */
   protected PriceLinesBean searchByCategory(String category, String sortBy, boolean ascending)
        throws ICCException
    {
    	PriceLinesBean plb = null;
        schemaName = "com.selnolia.bean.simple.PriceLineListBean";
        Long priceListKey = getPriceListKey();

        // default to key 0 when no price list is given
        if (priceListKey == null) {
        	priceListKey = new Long(0);
        }

        IPriceListLines api = (IPriceListLines)OMWrapper.getObject(IPriceListLines.class);
        // Set on the API here because getPrimaryPricesByCategory, unlike the other search calls,
        // takes no schema argument.
        api.setSchemaName(schemaName);

        Long categoryID = null;
        String strData = request.getParameter(SELECTED_CATEGORY);
        if ( strData != null && strData.length() > 0 ) {
		    // A non-numeric selected category throws NumberFormatException rather than the
		    // invalid-category exception.
		    categoryID = new Long(strData);
	    }
	    else {
		    categoryID = api.getCategoryIdFromName(category);
        }

        // handle null category as invalid
        if (categoryID == null ) {
        	throw new PricingAdminInvalidCategoryException(rb.getString("CMGT_E_INVALID_PRODUCT_CATEGORY"));
        }

        plb = api.getPrimaryPricesByCategory(priceListKey, categoryID, sortBy, ascending);

        return plb;
    }

	/**
	 * Handles sort: reads the new sort column and order from the request into the fields, then
	 * replays the saved search; with no saved criteria it returns null, and an absent or
	 * unrecognised saved type falls back to a product search with a null ID.
	 */
	protected PriceLinesBean sortPriceListLines()
        throws ICCException
    {
		PriceLinesBean plb = null;
		PriceLineSearchBean searchBean = (PriceLineSearchBean)session.getAttribute(SEARCH_CRITERIA);

		if (searchBean != null) {
			String searchString = searchBean.getSearchString();

			// save the sort options
			sortBy = request.getParameter(SORT_BY);
			sortOrder = request.getParameter(SORT_ORDER);

            // trim the space
		    if (searchString != null) {
                // The saved string can be null when the get operation stored criteria without
                // search parameters.
                searchString = searchString.trim();
		    }

            if(SEARCH_BYID.equalsIgnoreCase(searchBean.getSearchType()))
            {
                plb = searchByProductID(searchString, getSortBy(), getIsAscending());
            }
            else if(SEARCH_BYCATEGORY.equalsIgnoreCase(searchBean.getSearchType()))
            {
                plb = searchByCategory(searchString, getSortBy(), getIsAscending());
            }
            else if(SEARCH_BYPRIORITY.equalsIgnoreCase(searchBean.getSearchType()))
            {
            	Long pricePriority = null;
            	try {
            		pricePriority = new Long(searchString);
            	}
            	catch (NumberFormatException ne) {
                    throw new ICCException("Invalid string " + searchString + " for priority search.");
            	}
                plb = searchByPriority(pricePriority, getSortBy(), getIsAscending());
            }
            else {
            	plb = searchByProductID(null, getSortBy(), getIsAscending());
            }
		}

		return plb;
    }


    /**
     * Replaces any earlier criteria with this request's raw parameters; either value may be null.
     */
    protected void saveSearchCriteria()
    {
    	PriceLineSearchBean searchBean = new PriceLineSearchBean();
	    searchBean.setSearchType(request.getParameter(SEARCH_TYPE));
        searchBean.setSearchString(request.getParameter(SEARCH_STRING));
        session.setAttribute(SEARCH_CRITERIA, searchBean);
    }

    /**
     * iterate through each priceline and copy the request data into its PriceLineBean,
     * then return the PriceLinesBean.
     * newEffectivityDatePriceLines receives the PriceLineBeans whose start date, end date
     * or supplier changed; their original dates and supplier IDs are saved by priceline key
     * in plKey2OrigEffectivityDates and plKey2OrigSupplierIDs.
     */
    protected PriceLinesBean updateEditedData(PriceLinesBean priceLines, Vector newEffectivityDatePriceLines, Hashtable plKey2OrigEffectivityDates, Hashtable plKey2OrigSupplierIDs)
    	throws ICCException
    {
    	// The row index starts at -1 and is incremented before use, so the first bean reads
    	// lineKey0, linePrice0 and so on; the lineKey check below skips any row whose posted key
    	// differs from the bean at that position.
    	int i = -1;
    	String strData = null;
    	BigDecimal bdData = null;
    	Long longData = null;
    	Long pricelistKey = null;

	    ListIterator li = priceLines.getListIterator();

	    while(li.hasNext()){
            boolean startDateChanged = false;
            boolean endDateChanged = false;
            boolean supplierChanged = false;

		    PriceLineBean plBean = (PriceLineBean)li.next();
            pricelistKey = plBean.getPriceListKey();
            Long lineKey = plBean.getPriceListLineKey();

            i++;
            strData = request.getParameter("lineKey" + i);

    	    // A row with no posted key, or whose key names another line, is skipped entirely,
    	    // leaving that bean's prices unchanged.
    	    if(strData == null || strData.length() == 0)
                continue;

            longData = new Long(strData);
            if(longData.longValue() != lineKey.longValue())
                continue;

            // line keys match, so apply the updated values
            IPriceListLines api = (IPriceListLines)OMWrapper.getObject(IPriceListLines.class);
    	    // Dates and supplier are edited only for lines the API treats as one-time prices;
    	    // price, discount, difference and priority are updated for every matched row.
    	    if (api.isOneTimePrice(plBean)) {
                Locale currentLocale = (SelnoliaAppEnv.getCurrentSession()).getLocale();
                // Dates are parsed in the SHORT date style of the session locale; text not in that
                // form raises an ICCException wrapping the ParseException.
                DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT,
                   currentLocale);

                strData = request.getParameter("lineStartDate" + i);
                Timestamp updatedDate = null;

                if ( strData != null && strData.length() > 0) {
    		        try {
    			        Date dt = df.parse(strData);
    	                Calendar cal = new GregorianCalendar();
    	                cal.setTime(dt);
    	                // A start date covers its whole day from 00:00:00.000 local time;
    	                // toTimeStamp applies the same rule when cloning.
    	                cal.set(Calendar.HOUR_OF_DAY, 0);
    	                cal.set(Calendar.MINUTE, 0);
    	                cal.set(Calendar.SECOND, 0);
    	                cal.set(Calendar.MILLISECOND, 0);
    		            updatedDate = new Timestamp(cal.getTimeInMillis());
    		        }
    		        catch (ParseException e) {
    			        throw new ICCException(e);
    		        }
    	        }

                Timestamp savedStartDate = plBean.getStartDate();
                // Counts as changed when a date appears, disappears or differs; a blank field
                // yields null, so clearing it sets the start date to null.
                if ( (savedStartDate == null && updatedDate != null) ||
                	 (savedStartDate != null && !savedStartDate.equals(updatedDate)) ) {
                	startDateChanged = true;
                	plBean.setStartDate(updatedDate);
                	// Each changed line is added to the vector at most once, by whichever of start
                	// date, end date or supplier is found changed first.
                	newEffectivityDatePriceLines.addElement(plBean);
                }

                strData = request.getParameter("lineEndDate" + i);
                updatedDate = null;
                if ( strData != null && strData.length() > 0) {
    		        try {
    			        Date dt = df.parse(strData);
    	                Calendar cal = new GregorianCalendar();
    	                cal.setTime(dt);
    	                // End dates run to 23:59:59.000 of the chosen day, so the range includes
    	                // that whole day.
    	                cal.set(Calendar.HOUR_OF_DAY, 23);
    	                cal.set(Calendar.MINUTE, 59);
    	                cal.set(Calendar.SECOND, 59);
    	                cal.set(Calendar.MILLISECOND, 0);
    		            updatedDate = new Timestamp(cal.getTimeInMillis());
    		        }
    		        catch (ParseException e) {
    			        throw new ICCException(e);
    		        }
                }

                Timestamp savedEndDate = plBean.getEndDate();
                if ( (savedEndDate == null && updatedDate != null) ||
               	     (savedEndDate != null && !savedEndDate.equals(updatedDate)) ) {
               	    endDateChanged = true;
                    plBean.setEndDate(updatedDate);
                    // add the line only if the start date change did not add it already.
                    if (!startDateChanged) {
                        newEffectivityDatePriceLines.addElement(plBean);
                    }
                }

                Long savedSupplierID = plBean.getSupplierID();
                strData = request.getParameter("lineSupplierKey" + i);
                Long updatedSupplierID = null;
                if ( strData != null && strData.length() > 0) {
                	updatedSupplierID = new Long(strData);
                }

                // A blank supplier field counts as null, so clearing it both removes the supplier
                // and marks the line as changed.
                if ( (savedSupplierID == null && updatedSupplierID != null) ||
               	     (savedSupplierID != null && !savedSupplierID.equals(updatedSupplierID)) ) {
               	    supplierChanged = true;
               	    plBean.setSupplierID(updatedSupplierID);
                    // add the line only if neither start date nor end date changed.
                    if (!startDateChanged && ! endDateChanged) {
                        newEffectivityDatePriceLines.addElement(plBean);
                    }
                }

                // if any of the date/supplier changed save the original effectivity date and
                // supplier info indexed to priceline key.
                if (startDateChanged || endDateChanged || supplierChanged) {
                	 // Originals are recorded only for changed lines: a two-element list of start
                	 // and end per line key, and the supplier ID only when one existed before,
                	 // since Hashtable rejects null values.
                	 ArrayList savedDateList = new ArrayList();
                	 savedDateList.add(savedStartDate);
                	 savedDateList.add(savedEndDate);
                     plKey2OrigEffectivityDates.put(plBean.getPriceListLineKey(), savedDateList);
                     if (savedSupplierID != null) {
                     	plKey2OrigSupplierIDs.put(plBean.getPriceListLineKey(), savedSupplierID);
                     }
                }
    	    }

    	    // An absent or empty field clears the value to null; a non-numeric one makes
    	    // BigDecimal throw NumberFormatException.
    	    strData = request.getParameter("linePrice" + i);
    	    if(strData != null && strData.length() > 0){
    		    bdData = new BigDecimal(strData);
    		    plBean.setUnitListPrice(bdData);
    		}
    	    else
    		    plBean.setUnitListPrice(null);

    	    strData = request.getParameter("discount" + i);
    	    if(strData != null && strData.length() > 0){
    		    bdData = new BigDecimal(strData);
    		    plBean.setDiscount(bdData);
    		}
    	    else
    		    plBean.setDiscount(null);

    	    strData = request.getParameter("difference" + i);
    	    if(strData != null && strData.length() > 0){
    		    bdData = new BigDecimal(strData);
    		    plBean.setPriceDifference(bdData);
    		}
    	    else
    		    plBean.setPriceDifference(null);

    	    // Priority follows the same rule but is parsed as a Long, so "10" becomes 10L.
    	    strData = request.getParameter("pricePriority" + i);
    	    if(strData != null && strData.length() > 0){
    		    Long updatedPriority = new Long(strData);
    		    plBean.setPricePriority(updatedPriority);
    		}
    	    else
    	        plBean.setPricePriority(null);
	    }

	    return priceLines;
    }

    /**
     * iterate through each priceline and determine if it has been marked for deletion.
     * if marked, delete it and return the modified PriceLinesBean. Also add a PriceItemKey
     * for the deleted price line to deletedPrices, which will be used to remove the rules
     * associated with the deleted price line, and its key to deletedPriceLineKeys.
     */
    protected PriceLinesBean markDeletedLines(PriceLinesBean priceLines, Vector deletedPrices, ArrayList deletedPriceLineKeys)
    	throws ICCException
    {
    	// Unlike updateEditedData, this index starts at 0 and is incremented at the end of each
    	// pass, so both methods map the first bean to row 0.
    	int i = 0;
    	String strData = null;
    	BigDecimal bdData = null;
    	Long longData = null;

	    ListIterator li = priceLines.getListIterator();

	    while(li.hasNext()){

		PriceLineBean plBean = (PriceLineBean)li.next();
                Long lineKey = plBean.getPriceListLineKey();

                strData = request.getParameter("CheckBox_" + i) ;

		    // Only a checkbox value of exactly "1" marks a row, and the posted lineKey must also
		    // match the bean or nothing is erased.
		    if(strData != null && strData.equals("1") ) {

                    strData = request.getParameter("lineKey" + i);

    	    		if(strData == null || strData.length() == 0) {
                        if ( log.isDebugEnabled() ) {
                    		log.debug("Invalid data - LineKey doesn't exist for the line [" + i + "]");
                    	}
    	    		}
    	    		else {
                        longData = new Long(strData);
                        if(longData.longValue() == lineKey.longValue()) {
                            IPriceListLines api = (IPriceListLines)OMWrapper.getObject(IPriceListLines.class);
                            // The PriceItemKey is built before erase, so it holds the line's SKU,
                            // dates and supplier as loaded.
                            deletedPrices.add(new PriceItemKey(plBean.getSKU(), plBean.getStartDate(), plBean.getEndDate(), plBean.getSupplierID()));
                            deletedPriceLineKeys.add(plBean.getPriceListLineKey());
                    		if ( log.isDebugEnabled() ) {
                        		log.debug("Deleting the line item - lineKey=" + strData);
	                    	}
                            plBean.erase();
                         }
                    }
                }
                i ++;
	    } //while

	    return priceLines;
    }

    /**
     * get the SKUs for all deleted price line
     */
    protected Vector getDeletedSKUs(PriceLinesBean priceLines)
    	throws ICCException
    {
    	// Collects the SKU of each line whose active flag equals "N", ignoring case; a SKU repeats
    	// if several such lines share it.
    	Vector v = new Vector();

	    ListIterator li = priceLines.getListIterator();

	    while(li.hasNext()){

			PriceLineBean plBean = (PriceLineBean)li.next();
			if ( plBean.getActiveFlag().equalsIgnoreCase("N") == true ) {
				String sku = plBean.getSKU();
				v.add(sku);
			}
		}

		return v;
    }

    /**
     * Builds an empty bean for the default schema without querying, and sets noQuery so execute
     * does not ask it for more pages.
     */
    protected PriceLinesBean getEmptyPriceLinesBean()
        throws ICCException
    {
    	schemaName = "com.selnolia.bean.simple.PriceLineListBean";
    	PriceLinesBean plb = new PriceLinesBean(schemaName);
	    noQuery = true;
	    return plb;
    }

    /**
     * Writes SKU into sortBy when it is empty, so the default stays in the field and is later
     * echoed to the request.
     */
    protected String getSortBy() {
    	if (sortBy == null || sortBy.length() == 0) {
    		sortBy = DEF_SORT_BY;
    	}

    	return sortBy;
    }

    /**
     * Anything other than "ascending" (ignoring case), such as "descending" or "desc", gives
     * false; an empty order is first set to ascending.
     */
    protected boolean getIsAscending() {
    	if (sortOrder == null || sortOrder.length() == 0) {
    		sortOrder = DEF_SORT_ORDER;
    	}

    	if (SORT_ORDER_ASCENDING.equalsIgnoreCase(sortOrder) == true) {
    		return true;
    	}

    	return false;
    }

    /**
     * Looks up which products on the page have rules in the price list and wraps the result for
     * the JSP; priceListKey may be null here, since execute does not default it.
     */
    protected PriceLineRulesBean getProductsWithRules(Long priceListKey, PriceLinesBean plb)
		throws ICCException {

		   IPriceListLines api = (IPriceListLines)OMWrapper.getObject(IPriceListLines.class);
		   IRdPriceLineRulesList rl = api.getProductsWithRules(priceListKey, plb);
		   PriceLineRulesBean rb = new PriceLineRulesBean(rl);
		   return rb;
		}

    /**
     * Wraps any ICCException from the auxiliary price lookup in a PricingAdminException to match
     * the narrower throws clause.
     */
    protected PriceLineAuxPricesBean getAuxPricelinesForPrices(PriceLinesBean plb)
    		 throws PricingAdminException {
        	try {
		      IAuxiliaryPrices api = null;
    	      api = (IAuxiliaryPrices)OMWrapper.getObject(IAuxiliaryPrices.class);
    	      IRdAuxPriceLineList auxPrices = api.getAuxPricelinesForPrices(plb);
    		  PriceLineAuxPricesBean auxBean = new PriceLineAuxPricesBean(auxPrices);
    		  return auxBean;
        	 } catch (ICCException e) {
        		 throw new PricingAdminException(e);
			  }
    		}

    /**
     * Handles clone: the row chosen by cloneIndex supplies the SKU and line key; the clone fields
     * supply new dates, supplier and whether to copy rules and auxiliary prices; the API receives
     * these with the page number from pgno.
     */
    protected PriceLinesBean clonePriceListLine()
    	throws ICCException
    {
	    PriceLinesBean plb = null;
	    Long priceListKey = getPriceListKey();
    	String index = request.getParameter("cloneIndex");
    	String sku = request.getParameter("sku" + index);
    	String key = request.getParameter("lineKey" + index);
	    String startDt = request.getParameter("cloneStartDate");
	    String endDt = request.getParameter("cloneEndDate");
	    String cloneRls = request.getParameter("cloneRules");
	    String strCloneAuxPrices = request.getParameter("cloneAuxPrices");

	    String supplierStr = request.getParameter("cloneSupplierKey");
	    Long supplierID = null;
        if ( supplierStr != null && supplierStr.length() > 0) {
        	supplierID = new Long(supplierStr);
        }

	    Timestamp tsStart = toTimeStamp(startDt, true);
	    Timestamp tsEnd = toTimeStamp(endDt, false);

    	// Boolean(String) is true only for "true" (ignoring case), so "yes" or "1" leave cloning
    	// of rules or auxiliary prices off.
    	Boolean cloneRules = Boolean.FALSE;
    	if ( cloneRls != null ) {
    		cloneRules = new Boolean(cloneRls);
    	}
    	Boolean cloneAuxPrices = Boolean.FALSE;
    	if (strCloneAuxPrices != null) {
    		cloneAuxPrices = new Boolean(strCloneAuxPrices);
    	}

    	// clone the selected price line
	    Long priceLineKey = new Long(key);
	    IPriceListLines api = (IPriceListLines)OMWrapper.getObject(IPriceListLines.class);
	    api.setSchemaName(schemaName);
	    try {
    	    plb = api.clonePaginatedPriceLine(getPageNumber(), priceListKey, priceLineKey, sku, tsStart, tsEnd, cloneRules, cloneAuxPrices, supplierID);
	    }
	    catch (DuplicatePriceLineEffectivityException dpee) {
            // A clash with an existing effectivity range is shown as a warning, and the page is
            // rebuilt by getPriceListLines instead of failing the request.
            String msg = dpee.getUserMessage();
            request.setAttribute("warningMessage", msg);
    	    plb = getPriceListLines();
	    }

        return plb;
    }

    /**
     * Parses a SHORT-style date in the session locale and pins it to the start (00:00:00.000) or
     * end (23:59:59.000) of that day; null or empty input returns null, and unparseable text
     * raises an ICCException.
     */
    protected Timestamp toTimeStamp(String strDate, boolean isStartDate)
        throws ICCException
    {
    	Locale currentLocale = (SelnoliaAppEnv.getCurrentSession()).getLocale();
    	DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT,
    	        currentLocale);

	    Timestamp ts = null;

	    if ( strDate != null && strDate.length() > 0) {
		    try {
			    Date dt = df.parse(strDate);
	            Calendar cal = new GregorianCalendar();
	            cal.setTime(dt);
	            if (isStartDate == true) {
	                cal.set(Calendar.HOUR_OF_DAY, 0);
	                cal.set(Calendar.MINUTE, 0);
	                cal.set(Calendar.SECOND, 0);
	                cal.set(Calendar.MILLISECOND, 0);
	            }
	            else {
	                cal.set(Calendar.HOUR_OF_DAY, 23);
	                cal.set(Calendar.MINUTE, 59);
	                cal.set(Calendar.SECOND, 59);
	                cal.set(Calendar.MILLISECOND, 0);
	            }
		        ts = new Timestamp(cal.getTimeInMillis());
		    }
		    catch (ParseException e) {
			    throw new ICCException(e);
		    }
	    }

	    return ts;
    }

    /**
     * Returns a blank header bean from the object manager when no price list key is present,
     * otherwise the header loaded for that key.
     */
    protected PriceListHeaderBean getPriceListHeader()
        throws ICCException
    {
    	PriceListHeaderBean plh = null;

    	Long priceListKey = getPriceListKey();

    	if (priceListKey == null) {
    		plh = (PriceListHeaderBean)OMWrapper.getObjectByName("com.selnolia.bean.simple.PriceListHeaderBean");
    	}
    	else {
	        IPriceList api = (IPriceList)OMWrapper.getObject(IPriceList.class);
	        plh = api.getPriceListHeader(priceListKey);
	    }

        return plh;
    }
}
