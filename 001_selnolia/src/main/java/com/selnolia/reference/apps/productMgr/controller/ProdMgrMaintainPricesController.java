/*
 * Serves the price-line screen for one product, identified by the productID request parameter. The
 * product is restored first so that permissions can be worked out for it. A get, search or sort
 * request loads a page of primary price lines together with per-line maps of conditional-rule and
 * auxiliary-price state, while update and delete requests apply the posted row edits or checked
 * deletions before building the same attributes. restoreAndCacheList picks the query from the
 * request and the session and keeps it in the session under lastQuery, so a later sort reuses it.
 * Posted form fields are tied to lines by row position on the page. Every request ends by loading
 * supplier names and the supplier-edit flag, then forwarding to the JSP.
 */
package com.selnolia.reference.apps.productMgr.controller;

import com.selnolia.api.apps.pricingMgr.IAuxiliaryPrices;
import com.selnolia.api.apps.pricingMgr.pricingAdmin.DuplicatePriceLineEffectivityException;
import com.selnolia.api.apps.pricingMgr.pricingAdmin.IPriceLines;
import com.selnolia.api.apps.pricingMgr.pricingAdmin.IPriceListLines;
import com.selnolia.api.apps.pricingMgr.pricingAdmin.PricingAdminException;
import com.selnolia.api.appservices.productService.IBizProduct;
import com.selnolia.api.appservices.productService.helper.PmMvcHelper;
import com.selnolia.api.dataservices.IDataList;
import com.selnolia.api.dataservices.IDsQuery;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.api.objmgr.ObjMgrException;
import com.selnolia.bean.simple.IAccPriceListLine;
import com.selnolia.bean.simple.IAccPriceListLineList;
import com.selnolia.bean.simple.IDataPriceListLineList;
import com.selnolia.bean.simple.IRdPriceListLine;
import com.selnolia.bean.simple.PriceListLineBean;
import com.selnolia.dcm.authentication.User;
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
import java.util.Hashtable;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 *
 * Controller for the Maintain Price Lines screen
 *
 */
public class ProdMgrMaintainPricesController extends ProdMgrPaginatedListController {

    private static final Logger log = LogManager.getLogger(ProdMgrMaintainPricesController.class);
    /**
     * Product ID string that must be in passed to URL invoking this controller
     */
    public static final String PROD_IN_PARAM_CURRENT_PROD_ID = "productID";

    /**
     * Name of the current Product object attribute
     */
    public static final String PROD_OUT_PARAM_CURRENT_PROD = "product";

    /**
     * Refers to the List of Price Lines passed in as attribute to the JSP so that JSP can access it and display the Prices
     */
    public static final String PRODUCT_PRICE_LIST = "ProductPriceList";
    /**
     * Stores the last query exeucted
     */
    public static final String LAST_QUERY = "lastQuery";
    /**
     * boolean flag ? Show all - true
     * otherwise false
     */
    public static final String SHOW_ALL = "showAll";
    /**
     * Refers to the Price Line - Conditional Rules state for each Price Line by the key.
     */
    public static final String PRICELINE_CONDRULE_STATUS = "condRuleStatus";
    /**
     * Refers to the Price Line - Auxiliary Prices SKUs for each Price Line by the key.
     */
    public static final String PRICELINE_AUXPRICE_STATUS = "auxPriceStatus";
    /**
     * Holds the warning message shown when price lines have duplicate effectivity dates
     */
    public static final String WARNING_MSG = "warningMessage";

    /**
     * Dispatches on the operation parameter, where missing or empty means get. For update or
     * delete, updatePriceLines sets the list and link-state attributes itself. Any other operation
     * value sets none of them but still reaches the supplier lookup and the JSP forward below.
     */
    public void execute() throws ControllerException, ICCException, IOException {

        String productID = request.getParameter(PROD_IN_PARAM_CURRENT_PROD_ID);

        // Restores the product named by productID so that the permission set below is computed for
        // that product and the current user.
        IBizProduct prod = (IBizProduct) OMWrapper.getObjectByName("com.selnolia.api.appservices.productService.IBizProduct");
        prod.setProductID(productID);
        prod.restoreAndReturnBoolean();
        request.setAttribute("permissions", PmMvcHelper.definePermit(User.getCurrentUser(), prod));

        // Passes the product ID on to the JSP as a request attribute under the same name as the
        // parameter.
        request.setAttribute(PROD_IN_PARAM_CURRENT_PROD_ID, productID);

        String operation = request.getParameter("operation");
        HashMap hm = null;
        HashMap auxPricePresenceMap = null;

        if (operation == null || operation.length() == 0) {
            operation = "get";
        }

        if ("get".equalsIgnoreCase(operation) || ("search".equalsIgnoreCase(operation) || ("sort".equalsIgnoreCase(operation)))) {

            // The current page of price lines is loaded here, and the two maps below are keyed by
            // the price list line key of each line on it.
            IAccPriceListLineList priceListLineList = (IAccPriceListLineList) obtainDesiredPageSet();
            request.setAttribute(PRODUCT_PRICE_LIST, priceListLineList);

            // to get Create Conditional Rules/View Conditional Rules links
            hm = collectConditionalRulesState(priceListLineList, productID);
            request.setAttribute(PRICELINE_CONDRULE_STATUS, hm);

            // to get Create Auxiliary Prices/View Auxiliary Prices links
            auxPricePresenceMap = collectAuxPricesState(priceListLineList);
            request.setAttribute(PRICELINE_AUXPRICE_STATUS, auxPricePresenceMap);

            debugHashMap(auxPricePresenceMap, "Auxiliary Prices");
        } else if (("update".equalsIgnoreCase(operation) || ("delete".equalsIgnoreCase(operation)))) {

            /**
             * Update the price Lines and return the same page to user.
             */
            updatePriceLines(operation, productID);
        }

        // The page is read again after either branch, so the supplier IDs come from the page as it
        // stands after any update or deletion. They are then mapped to names for the JSP.
        IAccPriceListLineList priceListLineList = (IAccPriceListLineList) obtainDesiredPageSet();
        ArrayList supplierIds = PriceListUtils.getSupplierIdList(priceListLineList);

        HashMap supplierIDMap = PriceListUtils.getSupplierIDtoNameMap(supplierIds);
        request.setAttribute("PriceLinesSupplierIDs", supplierIDMap);

        // Whether the current user may edit suppliers is handed to the JSP as a Boolean attribute.
        Boolean bCanEditSupplier = PriceListUtils.canCurrentUserEditSupplier();
        request.setAttribute("CanEditSupplier", bCanEditSupplier);

        callJSP();

    }

    /**
     * Creates the search criterias for the Price Line screen And applies the search to the list
     *
     * @return IDataList
     */
    protected IDataList restoreAndCacheList() throws ICCException {

        // Search Criterias
        String searchField = request.getParameter("SEARCH_FIELD");
        // Search, sort, advanced-search and show-all values all come from the current request.
        // Only the advanced query and the last query come from the session.
        String searchFieldValue = request.getParameter("SEARCH_FIELD_VALUE");

        // Sort Criterias
        String sortByField = request.getParameter("sortBy");
        String ascending = request.getParameter("sortOrder");

        // The value is trimmed before the emptiness check below, so a value of only spaces does
        // not start a basic search.
        if (searchFieldValue != null) {
            searchFieldValue = searchFieldValue.trim();
        }

        // With no sortBy parameter the list is sorted by Name ascending, and any sortOrder that
        // was sent is overridden.
        if (sortByField == null) {
            ascending = "true";
            sortByField = "Name";
        }

        // new Boolean(String) is true only for "true" in any case; null or any other text, such as
        // "yes", gives a descending sort.
        boolean bAsc = new Boolean(ascending).booleanValue();
        setSearchListAttributes(sortByField, ascending, searchField, searchFieldValue);

        IPriceLines priceLines = (IPriceLines) OMWrapper.getObject(IPriceLines.class);

        IDsQuery query = null;
        String advanceSearch = request.getParameter("ADV_SEARCH");
        String showAll = request.getParameter(SHOW_ALL);
        String operation = request.getParameter("operation");

        // On advance search, use the search query from the session
        if (advanceSearch != null) {
            query = (IDsQuery) session.getAttribute("AdvanceSearchQuery");
            // Keeps track of when search is performed from the advanced
            // search form. This is to check if searchVal and query equals
            // to null in the JSP page
            request.setAttribute("ADV_SEARCH", "ADV_SEARCH");
        } // If basic searched is performed
        else if (showAll != null && showAll.equals("false") && !isNullOrEmpty(searchFieldValue)) {
            query = getSearchQuery(searchField, searchFieldValue);
        } // Uses the last query to get the result on sort or pagination
        else if (("sort".equalsIgnoreCase(operation)) && advanceSearch == null) {
            query = (IDsQuery) session.getAttribute(LAST_QUERY);
        }

        // Places the query in the session for use elsewhere
        session.setAttribute(LAST_QUERY, query);

        String productID = request.getParameter(PROD_IN_PARAM_CURRENT_PROD_ID);

        // The product, the chosen query and the sort field and direction all go to
        // getPrimaryPrices in one call.
        IAccPriceListLineList priceListLineList = priceLines.getPrimaryPrices(productID, query, sortByField, bAsc);

        return (IDataPriceListLineList) priceListLineList;

    }

    /**
     * Returns the desired page of the price lines
     *
     * @return IDataList
     */
    protected IDataList retrieveListFromCache(int pageNum) throws ICCException {

        // Only the page number is passed here; the product, query and sort are not given to
        // getPagedPrices.
        IPriceLines priceLines = (IPriceLines) OMWrapper.getObject(IPriceLines.class);
        IAccPriceListLineList list = priceLines.getPagedPrices(pageNum);

        return (IDataPriceListLineList) list;

    }

    /**
     * Updates the prices default values for the price lines on the display page
     *
     * @throws ICCException
     */
    private void updatePriceLines(String operation, String productID) throws ICCException {

        // These are the page's lines as currently loaded; setPriceValues overwrites their fields
        // in place with the posted values.
        IAccPriceListLineList priceListLineList = (IAccPriceListLineList) obtainDesiredPageSet();
        if ("update".equalsIgnoreCase(operation)) {
            // The vector receives each line whose start date, end date or supplier changed, once
            // per line. The two tables map a price list line key to its original start and end
            // dates and to its original supplier.
            Vector newEffectivityDatePriceLines = new Vector();
            Hashtable plKey2OrigEffectivityDates = new Hashtable();
            Hashtable plKey2OrigSupplierIDs = new Hashtable();
            setPriceValues(priceListLineList, newEffectivityDatePriceLines, plKey2OrigEffectivityDates, plKey2OrigSupplierIDs);

            IPriceListLines priceListLinesAPI = (IPriceListLines) OMWrapper.getObject(IPriceListLines.class);
            boolean haveDuplicates = false;
            // The duplicate-effectivity check runs only when at least one line's dates or supplier
            // changed.
            if (newEffectivityDatePriceLines.size() > 0) {
                try {
                    priceListLinesAPI.verifyDuplicateEffectivityDates(newEffectivityDatePriceLines);
                } catch (DuplicatePriceLineEffectivityException dpee) {
                    String msg = dpee.getUserMessage();
                    request.setAttribute(WARNING_MSG, msg);
                    haveDuplicates = true;
                    // reset pricelines from user entered data to the saved data
                    priceListLineList = (IAccPriceListLineList) obtainDesiredPageSet();
                }
            }

            // When duplicates were found, nothing is written: neither the prices nor the new
            // dates. Otherwise the prices are saved first, then the new effectivity dates are
            // applied along with the original dates and suppliers, keyed by line key.
            if (!haveDuplicates) {
                IPriceLines pricelinesAPI = (IPriceLines) OMWrapper.getObject(IPriceLines.class);
                pricelinesAPI.updatePrices(priceListLineList);
                if (newEffectivityDatePriceLines.size() > 0) {
                    priceListLinesAPI.applyNewEffectivityDates(newEffectivityDatePriceLines, plKey2OrigEffectivityDates, plKey2OrigSupplierIDs);
                }
            }
        } else {
            // Checked lines are deleted, then the list is rebuilt from this request's search and
            // sort parameters before the page is read again, so the deleted lines drop out of what
            // is shown.
            markPriceLineForDeletion(priceListLineList);
            restoreAndCacheList();
            priceListLineList = (IAccPriceListLineList) obtainDesiredPageSet();

        }
        // Both branches finish with the same three attributes that the get path in execute sets.
        request.setAttribute(PRODUCT_PRICE_LIST, priceListLineList);
        // to get Create Conditional Rules/View Conditional Rules links
        HashMap hm = collectConditionalRulesState(priceListLineList, productID);
        request.setAttribute(PRICELINE_CONDRULE_STATUS, hm);

        // to get Create Auxiliary Prices/View Auxiliary Prices links
        HashMap auxPricePresenceMap = collectAuxPricesState(priceListLineList);
        request.setAttribute(PRICELINE_AUXPRICE_STATUS, auxPricePresenceMap);

        debugHashMap(auxPricePresenceMap, "Auxiliary Prices");
    }

    /**
     * Updates the bean field values with new price line values
     *
     * @throws ICCException
     */
    private void
            setPriceValues(IAccPriceListLineList priceListLineList, Vector newEffectivityDatePriceLines, Hashtable plKey2OrigEffectivityDates,
            Hashtable plKey2OrigSupplierIDs) throws ICCException {

        // i starts at -1 so the first line is row 0. Form fields carry the row index as a suffix,
        // so the third line reads lineKey2, lineStartDate2, linePrice2 and so on.
        int i = -1;
        String strData = null;
        BigDecimal bdData = null;
        Long priceListKey = null;

        if (priceListLineList != null) {

            ListIterator li = priceListLineList.getPriceListLineIterator();
            while (li.hasNext()) {
                boolean startDateChanged = false;
                boolean endDateChanged = false;
                boolean supplierChanged = false;
                IAccPriceListLine plBean = (IAccPriceListLine) li.next();
                i++;

                // A row with no lineKey field is skipped. lineKey holds the price list key, and a
                // row whose value differs from the line's price list key is also skipped, so
                // posted values land only on a line of the same price list at that position. A
                // non-numeric value throws NumberFormatException.
                String linekey = request.getParameter("lineKey" + i);
                if (linekey == null) {
                    continue;
                }

                priceListKey = new Long(linekey);
                if (!plBean.getPriceListKey().equals(priceListKey)) {
                    continue;
                }

                // NameStartEffectivityDate
                Locale currentLocale = SelnoliaAppEnv.getCurrentSession().getLocale();
                DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT, currentLocale);

                strData = request.getParameter("lineStartDate" + i);
                Timestamp updatedDate = null;
                // A start date is set to midnight, and an empty field means no start date. A parse
                // error is wrapped in ICCException and ends the whole request before updatePrices
                // is reached.
                if (strData != null && (strData.length() > 0)) {
                    try {
                        Date dt = df.parse(strData);
                        dt.setHours(0);
                        dt.setMinutes(0);
                        dt.setSeconds(0);
                        updatedDate = new Timestamp(dt.getTime());
                    } catch (ParseException e) {
                        throw new ICCException(e);
                    }
                }

                Timestamp savedStartDate = plBean.getStartDate();
                // A change is either a newly set date or a saved date that differs from the posted
                // one, and clearing a saved date counts as a change. Both null means unchanged.
                if (((savedStartDate == null) && (updatedDate != null)) || ((savedStartDate != null) && !savedStartDate.equals(updatedDate))) {
                    startDateChanged = true;
                    plBean.setStartDate(updatedDate);
                    newEffectivityDatePriceLines.addElement(plBean);
                }

                // NamePriceEffectivityDate

                strData = request.getParameter("lineEndDate" + i);
                updatedDate = null;

                if (strData != null && (strData.length() > 0)) {
                    try {
                        Date dt = df.parse(strData);
                        // The end date is set to 23:59:59, so the line covers the whole of its
                        // last day.
                        dt.setHours(23);
                        dt.setMinutes(59);
                        dt.setSeconds(59);
                        updatedDate = new Timestamp(dt.getTime());
                    } catch (ParseException e) {
                        throw new ICCException(e);
                    }
                }

                Timestamp savedEndDate = plBean.getEndDate();
                if (((savedEndDate == null) && (updatedDate != null)) || ((savedEndDate != null) && !savedEndDate.equals(updatedDate))) {
                    endDateChanged = true;
                    plBean.setEndDate(updatedDate);
                    // The line is added only if the start date did not already add it, which keeps
                    // each changed line in the vector once.
                    if (!startDateChanged) {
                        newEffectivityDatePriceLines.addElement(plBean);
                    }
                }

                // Supplier

                Long savedSupplierID = plBean.getSupplierID();

                strData = request.getParameter("lineSupplierKey" + i);
                Long updatedSupplierID = null;

                // An empty supplier field means no supplier; a non-numeric value throws
                // NumberFormatException.
                if (strData != null && (strData.length() > 0)) {
                    updatedSupplierID = new Long(strData);
                }

                if (((savedSupplierID == null) && (updatedSupplierID != null)) || ((savedSupplierID != null) && !savedSupplierID.equals(updatedSupplierID))) {
                    supplierChanged = true;
                    plBean.setSupplierID(updatedSupplierID);
                    // Same once-only rule: the line is added only if neither date change has
                    // already added it.
                    if (!startDateChanged && !endDateChanged) {
                        newEffectivityDatePriceLines.addElement(plBean);
                    }
                }

                // The originals are recorded for any changed line as a two-item list of start and
                // end, and either item may be null. A supplier is recorded only if one was saved,
                // so a missing key means the line had no supplier before.
                if (startDateChanged || endDateChanged || supplierChanged) {
                    ArrayList savedDateList = new ArrayList();
                    savedDateList.add(savedStartDate);
                    savedDateList.add(savedEndDate);
                    plKey2OrigEffectivityDates.put(plBean.getPriceListLineKey(), savedDateList);
                    if (savedSupplierID != null) {
                        plKey2OrigSupplierIDs.put(plBean.getPriceListLineKey(), savedSupplierID);
                    }
                }

                // NamePrice

                strData = request.getParameter("linePrice" + i);
                // An empty price field leaves the saved unit price as it is. By contrast, an empty
                // discount, difference or priority field below clears that value to null.
                if (strData != null && (strData.length() > 0)) {
                    bdData = new BigDecimal(strData);
                    plBean.setUnitListPrice(bdData);
                }

                // NamePriceDiscount

                strData = request.getParameter("discount" + i);
                if (strData != null && (strData.length() > 0)) {
                    bdData = new BigDecimal(strData);
                    plBean.setDiscount(bdData);
                } else {
                    plBean.setDiscount(null);
                }

                // NamePriceDifference

                strData = request.getParameter("difference" + i);
                if (strData != null && (strData.length() > 0)) {
                    bdData = new BigDecimal(strData);
                    plBean.setPriceDifference(bdData);
                } else {
                    plBean.setPriceDifference(null);
                }
                // NamePricePriority

                strData = request.getParameter("pricePriority" + i);
                if (strData != null && (strData.length() > 0)) {
                    Long priorityData = new Long(strData);
                    plBean.setPricePriority(priorityData);
                } else {
                    plBean.setPricePriority(null);
                }

                // The updating user is stamped on every matched row, whether or not any of its
                // values changed.
                plBean.setUpdatedBy(getCurrentUserKey());
            }
        }
    }

    /**
     * Marks the PriceLIne selected by checkbox to be deleted
     *
     * @throws ICCException
     */
    private void markPriceLineForDeletion(IAccPriceListLineList priceListLineList) throws ICCException {

        int i = -1;
        String strData = null;
        Long priceListKey = null;
        Long priceListLineKey = null;

        if (priceListLineList != null) {
            IPriceLines priceLines = (IPriceLines) OMWrapper.getObject(IPriceLines.class);
            ListIterator li = priceListLineList.getPriceListLineIterator();
            while (li.hasNext()) {
                IAccPriceListLine plBean = (IAccPriceListLine) li.next();
                i++;

                // A row is deleted only when its CheckBox_ parameter is present with any value,
                // and both the posted price list key and the price list line key match the line at
                // that position.
                strData = request.getParameter("CheckBox_" + i);
                if (strData == null) {
                    continue;
                }

                String linekey = request.getParameter("lineKey" + i);
                if (linekey == null) {
                    continue;
                }

                priceListKey = new Long(linekey);
                if (!plBean.getPriceListKey().equals(priceListKey)) {
                    continue;
                }

                String priceLinekey = request.getParameter("priceLineKey" + i);
                if (priceLinekey == null) {
                    continue;
                }

                priceListLineKey = new Long(priceLinekey);
                if (!plBean.getPriceListLineKey().equals(priceListLineKey)) {
                    continue;
                }

                // The deletion request is built as a new bean that carries only the SKU, price
                // list key, start and end dates and supplier of the line, not its line key or
                // prices.
                IAccPriceListLine plb = (IAccPriceListLine) OMWrapper.getObject(PriceListLineBean.class);
                plb.setSKU(plBean.getSKU());
                plb.setPriceListKey(priceListKey);
                plb.setStartDate(plBean.getStartDate());
                plb.setEndDate(plBean.getEndDate());
                plb.setSupplierID(plBean.getSupplierID());
                // delete the selected pricelines here
                priceLines.deletePrices(plb);
            }
        }
    }

    /**
     * Collects whether the conditional rules has been defined for Price Line or not. In other words, if we have "Create Conditional Rules" link or "View Conditional Rules" link on the
     * Price Line list page.
     *
     * @return HashMap
     */
    private HashMap collectConditionalRulesState(IAccPriceListLineList priceListLineList, String productID) throws ICCException {

        int i = -1;
        String strData = null;
        Long priceListKey = null;
        Long priceListLineKey = null;
        boolean state = false;
        HashMap hm = new HashMap();
        if (priceListLineList != null) {
            IPriceLines priceLines = (IPriceLines) OMWrapper.getObject(IPriceLines.class);
            ListIterator li = priceListLineList.getPriceListLineIterator();
            while (li.hasNext()) {
                IAccPriceListLine plBean = (IAccPriceListLine) li.next();
                priceListKey = plBean.getPriceListKey();
                priceListLineKey = plBean.getPriceListLineKey();

                // One areThereAnyConditionalRules call is made per line, using the line's price
                // list key, the product and the line's dates. A null list gives an empty map.
                state = priceLines.areThereAnyConditionalRules(priceListKey, productID, plBean.getStartDate(), plBean.getEndDate());
                hm.put(priceListLineKey, new Boolean(state));
            }
        }

        return hm;
    }

    /**
     * Collects HashMap of Auxiliary Prices for each Price Line
     *
     * Based on whether the HashMap contains the Price Line key or not, determines whether user can create Auxiliary Prices link or View Auxiliary Prices link for the Price Line.
     *
     * @param priceListLineList
     * @return HashMap
     */
    protected HashMap collectAuxPricesState(IAccPriceListLineList priceListLineList) throws ICCException {

        // The work is delegated to IAuxiliaryPrices, and its object-manager and pricing exceptions
        // are wrapped in ICCException.
        HashMap auxPricesInfoMap = null;
        try {
            IAuxiliaryPrices api = (IAuxiliaryPrices) OMWrapper.getObject(IAuxiliaryPrices.class);
            auxPricesInfoMap = api.collectAuxPricesState(priceListLineList);
        } catch (ObjMgrException oe) {
            throw new ICCException(oe);
        } catch (PricingAdminException pe) {
            throw new ICCException(pe);
        }

        // A null result is replaced by an empty map, so debugHashMap, which calls toString on it,
        // and the JSP never receive null.
        if (auxPricesInfoMap == null) {
            auxPricesInfoMap = new HashMap();
        }
        return auxPricesInfoMap;
    }

    /**
     * The key comes from the current session's user and is stamped as updatedBy on edited lines.
     */
    private Long getCurrentUserKey() {
        return SelnoliaAppEnv.getCurrentSession().getUser().getUserKey();
    }

    /**
     * Prints each line's name, unit list price and SKU, then the line count, to standard output.
     */
    private void debug(IAccPriceListLineList priceListLineList) {

        ListIterator li = priceListLineList.getPriceListLineIterator();
        while (li.hasNext()) {
            IRdPriceListLine plBean = (IRdPriceListLine) li.next();

            System.out.println(plBean.getName() + "       " + plBean.getUnitListPrice() + "      " + plBean.getSKU());
        }

        System.out.println("count is ========= ===   " + priceListLineList.getPriceListLineCount());
    }

    /**
     * Writes the map's toString to standard output under the given label.
     */
    private void debugHashMap(HashMap hm, String hashmapName) {

        System.out.println("Hashmap for " + hashmapName + " is " + hm.toString());
    }
}
