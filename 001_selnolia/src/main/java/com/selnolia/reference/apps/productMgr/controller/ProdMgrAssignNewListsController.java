/*
 * Lets a user pick price list lines to assign to a product, edit their fields in a paged form, and
 * save them. execute reads the operation parameter, which defaults to get. It obtains the page of
 * assignable price lines in one of three ways: through the paginated base class's
 * obtainDesiredPageSet, by applying the submitted form rows to the current page and saving it, or
 * directly from the IPriceLines service. It then puts the list, a supplier id-to-name map, the
 * supplier edit permission and the auxiliary-price map on the request, and renders the page.
 * restoreAndCacheList builds the query from the search, sort and advanced-search parameters and
 * records it in the session under LAST_QUERY, so a later sort can reuse it.
 */
package com.selnolia.reference.apps.productMgr.controller;

import com.selnolia.api.apps.pricingMgr.IAuxiliaryPrices;
import com.selnolia.api.apps.pricingMgr.pricingAdmin.IPriceLines;
import com.selnolia.api.apps.pricingMgr.pricingAdmin.PricingAdminException;
import com.selnolia.api.dataservices.IDataList;
import com.selnolia.api.dataservices.IDsQuery;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.api.objmgr.ObjMgrException;
import com.selnolia.bean.simple.IAccPriceListLine;
import com.selnolia.bean.simple.IAccPriceListLineList;
import com.selnolia.dcm.core.SelnoliaAppEnv;
import com.selnolia.dcm.core.ControllerException;
import com.selnolia.reference.apps.pricingMgr.pricingAdmin.controller.PriceListUtils;

import java.io.IOException;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.ListIterator;
import java.util.Locale;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ProdMgrAssignNewListsController extends ProdMgrPaginatedListController {

    private static final Logger log = LogManager.getLogger(ProdMgrAssignNewListsController.class);
    public static final String PROD_IN_PARAM_CURRENT_PC_ID = "currPC";
    protected static final String PRICE_LIST_KEY = "priceListKey";
    /**
     * Session key for the query applied by the latest restoreAndCacheList call; it is rewritten on
     * every call, even with null, and read back when the operation is sort.
     */
    public static final String LAST_QUERY = "lastQuery";
    public static final String PROD_IN_PARAM_CURRENT_PROD_ID = "productID";
    public static final String PROD_OUT_PARAM_CURRENT_PROD = "product";
    public static final String PRODUCT_PRICE_LIST = "ProductPriceList";
    public static final String LAST_SORTED_FIELD = "lastSortedField";
    public static final String SHOW_ALL = "showAll";
    public static final String PRIMARY_PRICES = "primaryPrices";
    /**
     * Only the presence of this request parameter matters: any value switches the second argument
     * of getAssignablePrices from true to false.
     */
    public static final String VIEW_UNPRICED = "viewUnpriced";
    /**
     * Session attribute holding an advanced-search query; this class reads it but never writes it.
     */
    public static final String ADVANCE_SEARCH_QUERY = "AdvanceSearchQuery";
    public static final String PRICELINE_AUXPRICE_STATUS = "auxPriceStatus";

    /**
     * Operation names are matched ignoring case: get, search and sort go through pagination,
     * insert saves the form rows first, and any other value loads the unpaged assignable list with
     * no query.
     */
    public void execute() throws ControllerException, ICCException, IOException, PricingAdminException {
        String operation = request.getParameter("operation");
        // A missing or empty operation, as on the first load of the page, is handled like get.
        if (operation == null || operation.length() == 0) {
            operation = "get";
        } 
        String prodId = request.getParameter("productID");

        IPriceLines plBean = (IPriceLines) OMWrapper.getObject(IPriceLines.class);
        IAccPriceListLineList pplListwithCount = null;
        String viewU;
        if ("get".equalsIgnoreCase(operation) || "search".equalsIgnoreCase(operation) || "sort".equalsIgnoreCase(operation)) {
            pplListwithCount = (IAccPriceListLineList) obtainDesiredPageSet();
        } else if ("insert".equalsIgnoreCase(operation)) {
            pplListwithCount = insertProductLines(prodId);
        } else {
            pplListwithCount = plBean.getAssignablePrices(prodId, true);
        }
        // The viewUnpriced value is passed back unchanged so the page can keep its toggle state
        // across requests.
        viewU = request.getParameter("viewUnpriced");
        request.setAttribute("viewUnpriced", viewU);
        request.setAttribute("primaryPrices", pplListwithCount);
        // Pass the product id on to the page.
        request.setAttribute("productID", prodId);

        // Create map of distinct supplier ids to supplier names.
        ArrayList supplierIds = PriceListUtils.getSupplierIdList(pplListwithCount);
        // Only suppliers that occur in the current list are resolved to names.
        HashMap supplierIDMap = PriceListUtils.getSupplierIDtoNameMap(supplierIds);
        request.setAttribute("PriceLinesSupplierIDs", supplierIDMap);
		// Determine if this user is allowed to change the supplier
        Boolean bCanEditSupplier = PriceListUtils.canCurrentUserEditSupplier();
		request.setAttribute("CanEditSupplier", bCanEditSupplier);

		// Create map denoting which primary price lines have secondary
        // price lines attached.
		HashMap auxPricePresenceMap = collectAuxPricesState(pplListwithCount);
        // collectAuxPricesState never returns null, so this attribute is always a map.
        request.setAttribute(PRICELINE_AUXPRICE_STATUS, auxPricePresenceMap);
        
        callJSP();
    }

    /**
     * The search value is trimmed before it is stored or queried, so a value of only spaces counts
     * as empty and applies no simple search.
     */
    protected IDataList restoreAndCacheList() throws ICCException {
        String searchField = request.getParameter("SEARCH_FIELD");
        String searchFieldValue = request.getParameter("SEARCH_FIELD_VALUE");
        String sortByField = request.getParameter("sortBy");
        String ascending = request.getParameter("sortOrder");

        if (searchFieldValue != null) {
            searchFieldValue = searchFieldValue.trim();
        }
        // Without sortBy the list sorts by Name ascending, overriding any sortOrder. Only the text
        // "true" in any case gives ascending, so sortBy=Price with sortOrder missing or "yes"
        // sorts descending.
        if (sortByField == null) {
            ascending = "true";
            sortByField = "Name";
        }

        // Convert the ascending parameter to boolean.
        boolean bAsc = new Boolean(ascending).booleanValue();
        // Save these arguments so they are available for subsequent calls.
        setSearchListAttributes(sortByField, ascending, searchField, searchFieldValue);
        IPriceLines plBean = (IPriceLines) OMWrapper.getObject(IPriceLines.class);

        IDsQuery query = null;

        String advanceSearch = request.getParameter("ADV_SEARCH");
        String showAll = request.getParameter("showAll");
        String operation = request.getParameter("operation");

        // Query precedence: a stored advanced search comes first, then a simple search only when
        // showAll is exactly "false" and the value is non-empty, then the remembered query for a
        // sort. Otherwise the query is null and the list is unfiltered.
        if (advanceSearch != null) {
            query = (IDsQuery) session.getAttribute(ADVANCE_SEARCH_QUERY);
            request.setAttribute("ADV_SEARCH", "ADV_SEARCH");
        } else if (showAll != null && showAll.equals("false") && !isNullOrEmpty(searchFieldValue)) {
            query = getSearchQuery(searchField, searchFieldValue);
        } else if ("sort".equalsIgnoreCase(operation) && advanceSearch == null) {
            query = (IDsQuery) session.getAttribute(LAST_QUERY);
        }
        // Because this runs on every restore, a plain get clears the remembered filter, and a
        // following sort then sees null.
        session.setAttribute(LAST_QUERY, query);

        String productID = request.getParameter(PROD_IN_PARAM_CURRENT_PROD_ID);
        IAccPriceListLineList pplList = null;
        String viewU = request.getParameter(VIEW_UNPRICED);
        // For example, viewUnpriced=no still passes false, because the value itself is never
        // inspected.
        if (viewU == null) {
            pplList = plBean.getAssignablePrices(productID, true, query, sortByField, bAsc);
        } else {
            pplList = plBean.getAssignablePrices(productID, false, query, sortByField, bAsc);
        }
        return (IDataList) pplList;
    } // End of restoreAndCacheList

    /** Called after list is restored to retrieve subset for this page.
     */
    protected IDataList retrieveListFromCache(int pageNum) throws ICCException {
        // Only the page number is passed, so this depends on restoreAndCacheList having run first
        // to establish the query and sort.
        IPriceLines plBean = (IPriceLines) OMWrapper.getObject(IPriceLines.class);
        IAccPriceListLineList pplList = plBean.getPagedPrices(pageNum);
        return (IDataList) pplList;
    } // End of retrieveListFromCache

    
    /**
     * Fetches the current page, copies the form values onto it, and saves the whole page with
     * updatePrices. The returned list is the same mutated list, so the page shows the values just
     * saved.
     */
    private IAccPriceListLineList insertProductLines(String prodId) throws ICCException 
    {
        IAccPriceListLineList pplListwithCount = null;
        this.getPageNumber();
        pplListwithCount = (IAccPriceListLineList) obtainDesiredPageSet();
        pplListwithCount = getInsertedData(pplListwithCount, prodId);
        IPriceLines plBean = (IPriceLines) OMWrapper.getObject(IPriceLines.class);
        // If getInsertedData throws, for example on a bad date, this save is never reached.
        plBean.updatePrices(pplListwithCount);
        return pplListwithCount;
    }

    /**
     * Form fields are suffixed with the row's position in the iterator, counted from 0, so the
     * list order must match the order in which the rows were rendered. The list is changed in
     * place and returned.
     */
    protected IAccPriceListLineList getInsertedData(IAccPriceListLineList pplList, String prodId) throws ICCException {
        int i = -1;
        String value = null;
        BigDecimal decimalValue = null;
        Long longValue = null;
        String SKU = null;
        Long priceListKey = null;

        ListIterator li = pplList.getPriceListLineIterator();

        while (li.hasNext()) {
            IAccPriceListLine plBean = (IAccPriceListLine) li.next();
            // The index is advanced before any skip, so it stays aligned with the form even for
            // rows that are not selected.
            i++;
            // Get the form parameter.
            value = request.getParameter("CheckBox_" + i);
            String linekey = null;
            // If no radio button is selected.
            if (value == null) {
                continue;
            }

            linekey = request.getParameter("lineKey" + i);
            if (linekey == null) {
                // No line key for this row; skip it.
                continue;
            }
            // The bean on which the selection was made.
            priceListKey = new Long(linekey);

            // Set the attributes.
            if (value.equals("1")) {
                // Set the product sku here.
                plBean.setSKU(prodId);
                // Need to set this also so that it can be persisted.
                plBean.setPriceListKey(priceListKey);
                // Dates are parsed with the short date pattern of the session locale, so the form
                // must use that same pattern.
                Locale currentLocale = SelnoliaAppEnv.getCurrentSession().getLocale();
                DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT, currentLocale);
                // Set Date
                value = request.getParameter("lineStartDate" + i);
                Timestamp updatedDate = null;
                if (value != null && value.length() > 0) {
                    try {
                        Date dt = df.parse(value);
                        // The start date is moved to 00:00:00 and the end date to 23:59:59, so the
                        // range covers both whole days.
                        dt.setHours(0);
                        dt.setMinutes(0);
                        dt.setSeconds(0);
                        updatedDate = new Timestamp(dt.getTime());
                    } catch (java.text.ParseException e) {

                        // One unparseable date aborts the request for every row, because the
                        // exception leaves the loop.
                        throw new ICCException(e);
                    }
                    // An empty date leaves the existing date unchanged, whereas an empty supplier,
                    // price, discount, difference or priority below is cleared to null.
                    plBean.setStartDate(updatedDate);
                }
                value = request.getParameter("lineEndDate" + i);
                updatedDate = null;
                if (value != null && value.length() > 0) {
                    try {
                        Date dt = df.parse(value);
                        dt.setHours(23);
                        dt.setMinutes(59);
                        dt.setSeconds(59);
                        updatedDate = new Timestamp(dt.getTime());
                    } catch (java.text.ParseException e) {

                        throw new ICCException(e);
                    }
                    plBean.setEndDate(updatedDate);
                }
                // Set Supplier Key
                value = request.getParameter("lineSupplierKey" + i);
                if (value != null && value.length() > 0) {
                    // Non-numeric text makes new Long or new BigDecimal throw
                    // NumberFormatException, which is unchecked and not wrapped in ICCException.
                    Long supplierID = new Long(value);
                    plBean.setSupplierID(supplierID);
                } else {
                    plBean.setSupplierID(null);
                }
                // Set Price
                value = request.getParameter("linePrice" + i);
                if (value != null && value.length() > 0) {
                    // BigDecimal keeps the scale as typed, so "12.50" is stored with two decimals
                    // and "12.5" with one.
                    decimalValue = new BigDecimal(value);
                    plBean.setUnitListPrice(decimalValue);
                } else {
                    plBean.setUnitListPrice(null);
                }
                // Set Discount
                value = request.getParameter("discount" + i);
                if (value != null && value.length() > 0) {
                    decimalValue = new BigDecimal(value);
                    plBean.setDiscount(decimalValue);
                } else {
                    plBean.setDiscount(null);
                }
                // Set Difference
                value = request.getParameter("difference" + i);
                if (value != null && value.length() > 0) {
                    decimalValue = new BigDecimal(value);
                    plBean.setPriceDifference(decimalValue);
                } else {
                    plBean.setPriceDifference(null);
                }
                // Set Priority
                value = request.getParameter("priority" + i);
                if (value != null && value.length() > 0) {
                    longValue = new Long(value);
                    plBean.setPricePriority(longValue);
                } else {
                    plBean.setPricePriority(null);
                }
                
                // Process status finally and set Other fields
                plBean.setRuleType(new Long(0));
                plBean.setPLPricingStatus(new Long(1));
                plBean.setCreatedBy(getCurrentUserKey());
                plBean.setOwnedBy(getCurrentUserKey());
                plBean.setUpdatedBy(getCurrentUserKey());
            }
        }
        return pplList;
    }

    private Long getCurrentUserKey() {
        // Looks up the session on each call, which happens three times for every selected row.
        return SelnoliaAppEnv.getCurrentSession().getUser().getUserKey();
    }

	/**
	 * Both checked exceptions from the lookup and the service are wrapped in ICCException. A null
	 * result is replaced by an empty map, so callers always receive a map.
	 */
	protected HashMap collectAuxPricesState( IAccPriceListLineList pplListwithCount ) throws ICCException
	{
		// Create map denoting which primary price lines have secondary
        // price lines attached.
        HashMap auxPricesInfoMap = null;
        try
        {
			IAuxiliaryPrices auxPriceAPI = ( IAuxiliaryPrices )
				OMWrapper.getObject( IAuxiliaryPrices.class );
			auxPricesInfoMap = auxPriceAPI.collectAuxPricesState(
				pplListwithCount );
        }
        catch( ObjMgrException oe )
        {
            throw new ICCException( oe );
        }
        catch( PricingAdminException pe )
        {
            throw new ICCException( pe );
        }
		if( auxPricesInfoMap == null )
		{
			auxPricesInfoMap = new HashMap();
		}
        return auxPricesInfoMap;
	}
}
