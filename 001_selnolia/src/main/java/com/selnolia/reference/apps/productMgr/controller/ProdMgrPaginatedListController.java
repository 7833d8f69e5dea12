package com.selnolia.reference.apps.productMgr.controller;

import com.selnolia.api.dataservices.DsQueryOperators;
import com.selnolia.api.dataservices.IDataList;
import com.selnolia.api.dataservices.IDsQuery;
import com.selnolia.api.dataservices.QueryHelper;
import com.selnolia.api.exception.ICCException;
import com.selnolia.dcm.caf.controller.ForwardController;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Base of the product manager's list pages (price lines of a product ...). A request for a page
 * (parameter pgno, counted from 1) shows that page of the list kept by the last restore; any
 * other request (and a search or sort) restores the list anew. The search and sort arguments are
 * put on the request (sortBy, sortOrder, SEARCH_FIELD, SEARCH_FIELD_VALUE) for the page links.
 */
public abstract class ProdMgrPaginatedListController extends ForwardController
{
    private static final Logger log = LogManager.getLogger(ProdMgrPaginatedListController.class);

    /** The page number parameter and request attribute (counted from 1). */
    public static final String PAGE_NUMBER = "pgno";

    public static final String SORT_BY = "sortBy";
    public static final String SORT_ORDER = "sortOrder";
    public static final String SEARCH_FIELD = "SEARCH_FIELD";
    public static final String SEARCH_FIELD_VALUE = "SEARCH_FIELD_VALUE";

    /** Restores the list for the request (its first page) and keeps it for the page requests. */
    protected abstract IDataList restoreAndCacheList() throws ICCException;

    /** A page (counted from 0) of the list kept by the last restore. */
    protected abstract IDataList retrieveListFromCache(int pageNum) throws ICCException;

    /**
     * The page asked for: from the cache for a page request, else the list restored anew.
     */
    protected IDataList obtainDesiredPageSet() throws ICCException
    {
        String operation = request.getParameter("operation");
        boolean newQuery = "search".equalsIgnoreCase(operation) || "sort".equalsIgnoreCase(operation);
        int page = getPageNumber();
        IDataList list = null;
        if (!newQuery && request.getParameter(PAGE_NUMBER) != null) {
            try {
                list = retrieveListFromCache(page - 1);
            } catch (ICCException e) {
                log.debug("Page " + page + " not in the cache, restoring the list: " + e);
                list = null;
            }
        }
        if (list == null) {
            list = restoreAndCacheList();
            page = 1;
        }
        request.setAttribute(PAGE_NUMBER, new Integer(page));
        return list;
    }

    /** The page asked for, counted from 1; 1 when none or no number is given. */
    protected int getPageNumber()
    {
        String pgno = request.getParameter(PAGE_NUMBER);
        if (pgno != null) {
            try {
                return Math.max(1, Integer.parseInt(pgno.trim()));
            } catch (NumberFormatException e) {
                log.debug("Bad page number " + pgno);
            }
        }
        return 1;
    }

    /** Puts the search and sort arguments on the request for the links of the page. */
    protected void setSearchListAttributes(String sortByField, String ascending, String searchField, String searchFieldValue)
    {
        request.setAttribute(SORT_BY, sortByField);
        request.setAttribute(SORT_ORDER, ascending);
        request.setAttribute(SEARCH_FIELD, searchField);
        request.setAttribute(SEARCH_FIELD_VALUE, searchFieldValue);
    }

    protected boolean isNullOrEmpty(String s)
    {
        return s == null || s.trim().length() == 0;
    }

    /**
     * The rows whose field contains the value (case as stored; "*" matches any text), or null
     * without a field or value.
     */
    protected IDsQuery getSearchQuery(String searchField, String searchFieldValue)
    {
        if (isNullOrEmpty(searchField) || isNullOrEmpty(searchFieldValue)) {
            return null;
        }
        String pattern = searchFieldValue.trim().replace('*', '%');
        if (!pattern.startsWith("%")) {
            pattern = "%" + pattern;
        }
        if (!pattern.endsWith("%")) {
            pattern = pattern + "%";
        }
        return QueryHelper.newWhereClause(searchField.trim(), DsQueryOperators.LIKE, pattern);
    }
}
