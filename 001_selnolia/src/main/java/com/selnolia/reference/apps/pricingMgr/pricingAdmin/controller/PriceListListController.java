/*
 * Builds a sorted, paginated price-list search from request parameters and keeps the result in the
 * session. restoreAndCacheList reads the search and sort parameters, builds a fresh
 * PriceListSelectionBean, and picks the sort direction. It then runs IPriceListSearch and stores
 * the result under "PriceList.List", where retrieveListFromCache reads it. The request and session
 * objects, the page size and the call order of these hooks come from the inherited
 * PaginatedListController. The search state is also copied back into request attributes so the
 * page can post it again.
 */
package com.selnolia.reference.apps.pricingMgr.pricingAdmin.controller;

import com.selnolia.api.apps.appUtils.util.AppsLookupHelper;
import com.selnolia.api.apps.pricingMgr.IPriceListSearch;
import com.selnolia.api.dataservices.IDataList;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.bean.simple.IAccPriceListHeaderList;
import com.selnolia.bean.simple.IDataPriceListHeaderList;
import com.selnolia.bean.simple.PriceListSelectionBean;
import com.selnolia.bean.simple.PricingCurrenciesBean;
import com.selnolia.bean.simple.PricingVerticalMarketsBean;
import com.selnolia.dcm.core.SelnoliaAppEnv;
import com.selnolia.dcm.core.SelnoliaRequest;
import com.selnolia.reference.apps.common.controller.PaginatedListController;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Timestamp;
import java.util.GregorianCalendar;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PriceListListController extends PaginatedListController {

    private static final Logger log = LogManager.getLogger(PriceListListController.class);
    /**
     * Guards getSearchListAttributes, so request parameters are copied into the fields only on the
     * first call for this instance. Later calls keep the values read then.
     */
    private boolean flag = true;
    /**
     * Replaced by getSelectionBean on each search, then filled in by updateSelectionBean and
     * restoreAndCacheList before it is passed to the search.
     */
    protected PriceListSelectionBean selection = null;
    protected String searchField;
    protected String searchFieldValue;
    protected String sortByField;
    protected String ascending;
    protected String actionType;

    public PriceListListController() {
        super();
    }

    /**
     * Uses the same names the parameters are read under, so the values go back to the page and
     * return on the next request.
     */
    protected void setSearchListAttributes() {
        request.setAttribute("sortIndex", sortByField);
        request.setAttribute("ascending", ascending);
        request.setAttribute("SEARCH_FIELD", searchField);
        request.setAttribute("SEARCH_FIELD_VALUE", searchFieldValue);
    }

    protected void getSearchListAttributes() {
        if (flag) {
            searchField = request.getParameter("SEARCH_FIELD");
            searchFieldValue = request.getParameter("SEARCH_FIELD_VALUE");
            sortByField = request.getParameter("sortIndex");
            ascending = request.getParameter("ascending");
            actionType = request.getParameter("ACTION_TYPE");
            // Only the search value is trimmed; the sort and action parameters are kept exactly as
            // sent.
            if (searchFieldValue != null) {
                searchFieldValue = searchFieldValue.trim();
            }
            flag = false;
        }
    }

    /**
     * Parameters must be read first, because getSelectionBean passes searchField and
     * searchFieldValue to updateSelectionBean.
     */
    protected void initiateSearch() throws ICCException {
        getSearchListAttributes();
        getSelectionBean();
    }

    protected void getSelectionBean() throws ICCException {
        selection = (PriceListSelectionBean) OMWrapper.getObject(PriceListSelectionBean.class);
        updateSelectionBean(searchField, searchFieldValue);
    }

    protected String getSortField(String cacheString) {
        // With the argument used in restoreAndCacheList, the session key is
        // "PriceList.ListQueryPriceList.SortBy".
        return (String) session.getAttribute(cacheString + "PriceList.SortBy");
    }

    /**
     * Only the exact string "false" becomes "true"; null, "true" or any other text becomes
     * "false".
     */
    protected String swap(String ascending) {
        String asc = new String("false");
        if (ascending != null && ascending.equals("false")) {
            asc = "true";
        }
        return asc;
    }

    protected String getListKey() {
        return "PriceList.List";
    }

    protected IDataList restoreAndCacheList() throws ICCException {
        // The old list is removed before the new search, so the session never holds a list built
        // from earlier criteria.
        initiateSearch();
        session.removeAttribute("PriceList.List");
        // No sort parameter is treated as a first load: sort by PricingStatus descending, drop the
        // cached query and mark it Inactive.
        if (sortByField == null) {
            ascending = "false";
            sortByField = "PricingStatus";
            session.removeFromCache("PriceList.ListQuery");
            selection.setCachedQueryStatus("Inactive");
        } else if (actionType != null && actionType.equals("SORTING")) {
            selection.setCachedQueryStatus("Active");
            if (sortByField.equals(getSortField("PriceList.ListQuery"))) {
                ascending = swap(ascending);
            } else {
                ascending = "true";
            }
        }
        selection.setCachedQueryName("PriceList.ListQuery");
        // Boolean(String) is true only for "true" in any letter case, so a null direction sorts
        // descending.
        selection.setAscending(new Boolean(ascending));
        selection.setSortedBy(sortByField);
        // Rows with equal primary values are ordered by Name ascending, unless Name is already the
        // primary sort.
        if (!"Name".equals(sortByField)) {
            selection.setSecondarySortedBy("Name");
            selection.setSecondaryAscending(Boolean.TRUE);
        }
        selection.setPaginationStatus(new Long(getDefaultPageSize()).toString());
        setSearchListAttributes();
        IPriceListSearch priceListSearch = (IPriceListSearch) OMWrapper.getObject(IPriceListSearch.class);
        IAccPriceListHeaderList priceListHeader = priceListSearch.search(selection);
        session.setAttribute(getListKey(), priceListHeader);
        return (IDataPriceListHeaderList) priceListHeader;
    }

    protected void doControllerSpecificProcessing() throws ICCException {
        getSearchListAttributes();
        setSearchListAttributes();
    }

    /**
     * The cast throws ClassCastException if the stored object is not an IDataPriceListHeaderList.
     */
    protected IDataList retrieveListFromCache() {
        IAccPriceListHeaderList list = (IAccPriceListHeaderList) session.getAttribute(getListKey());
        return (IDataPriceListHeaderList) list;
    }

    protected void updateSelectionBean(String searchFieldName, String searchFieldValue) throws ICCException {
        // A missing field name or a null or empty value adds no filter.
        if (searchFieldName == null || searchFieldValue == null || searchFieldValue.equals("")) {
            return;
        }
        if ("EffectiveDate".equals(searchFieldName)) {
            Timestamp[] temp = getDateFromRequest();
            // Both day bounds must be present, but only the start-of-day timestamp is used as the
            // effective date.
            if (temp != null && temp[0] != null && temp[1] != null) {
                Timestamp startDate = temp[0];
                selection.setEffectiveDate(startDate);
            }

        } else if ("CurrencyCode".equals(searchFieldName)) {
            PricingCurrenciesBean aCurrency = (PricingCurrenciesBean) OMWrapper.getObject(PricingCurrenciesBean.class);
            // The value is a numeric lookup code. A non-numeric value throws NumberFormatException
            // from here, because it is not caught.
            String currency = AppsLookupHelper.getCurrencyForCode(Integer.parseInt(searchFieldValue));
            aCurrency.setCurrencyCode(currency);
            selection.addPricingCurrencies(aCurrency);
        } else if ("VerticalKey".equals(searchFieldName)) {
            PricingVerticalMarketsBean aMarket = (PricingVerticalMarketsBean) OMWrapper.getObject(PricingVerticalMarketsBean.class);
            String type = AppsLookupHelper.getCustomerTypeForCode(Integer.parseInt(searchFieldValue));
            aMarket.setVerticalMarketName(type);
            selection.addPricingVerticalMarkets(aMarket);
        } else if ("PricingStatus".equals(searchFieldName)) {
            selection.setPricingStatusActive(new Long(searchFieldValue));
        } else {
            // Other fields are set through the selection bean's matching setter, looked up by name
            Class beanClass = selection.getClass();
            Class[] paramTypes;
            Class[] parameterType = null;
            Long key = null;
            Boolean is = null;
            Object[] argument = null;
            // For example, field "Name" looks for a method "setName" on the selection bean.
            String methodName = "set" + searchFieldName;
            try {
                Method[] methods = beanClass.getDeclaredMethods();
                // Every declared method with that name is handled. The argument type is chosen
                // from the type name of its first parameter.
                for (int i = 0; i < methods.length; i++) {
                    if (methodName.equals(methods[i].getName())) {
                        paramTypes = methods[i].getParameterTypes();
                        String className = paramTypes[0].getName();

                        if (className.equals("java.lang.String")) {
                            parameterType = new Class[]{String.class};
                            argument = new Object[]{searchFieldValue.trim()};
                        } else if (className.equals("java.lang.Long")) {
                            try {
                                parameterType = new Class[]{Long.class};
                                key = new Long(searchFieldValue);
                            } catch (NumberFormatException ex) {
                                // A non-numeric value for a Long setter becomes -1 instead of
                                // failing.
                                key = new Long(-1L);
                            }
                            argument = new Object[]{key};

                        } else if (className.equals("java.lang.Boolean")) {
                            parameterType = new Class[]{Boolean.class};
                            is = new Boolean(searchFieldValue);
                            argument = new Object[]{is};
                        }

                        // getMethod matches only public methods with exactly the chosen parameter
                        // type.
                        Method m = beanClass.getMethod(methodName, parameterType);
                        m.invoke(selection, argument);
                    }
                }
            } catch (NoSuchMethodException e) {
                log.error("No such method: " + methodName);
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                log.error("Illegal to access method: " + methodName);
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns null when no month is given. Otherwise it returns the start (00:00:00) and end
     * (23:59:59) of that day in the default time zone. The month is passed straight to
     * GregorianCalendar, whose month argument is zero-based, so "0" means January.
     */
    protected static Timestamp[] getDateFromRequest() throws ICCException {
        SelnoliaRequest request = SelnoliaAppEnv.getRequest();
        String mm = request.getParameter("QSEffectiveDateMonth");
        String dd = request.getParameter("QSEffectiveDateDate");
        String yy = request.getParameter("QSEffectiveDateYear");
        if (mm == null || mm.equalsIgnoreCase("")) {
            return null;
        }
        int month = Integer.parseInt(mm);
        int day = Integer.parseInt(dd);
        int year = Integer.parseInt(yy);
        Timestamp startDate = new Timestamp(new GregorianCalendar(year, month, day, 0, 0, 0).getTime().getTime());
        Timestamp endDate = new Timestamp(new GregorianCalendar(year, month, day, 23, 59, 59).getTime().getTime());
        Timestamp[] temp = new Timestamp[]{startDate, endDate};
        return temp;
    }
}
