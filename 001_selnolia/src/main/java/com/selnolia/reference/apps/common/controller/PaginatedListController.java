package com.selnolia.reference.apps.common.controller;

import com.selnolia.api.dataservices.DsQueryOperators;
import com.selnolia.api.dataservices.IDataList;
import com.selnolia.api.dataservices.IDsQuery;
import com.selnolia.api.dataservices.QueryHelper;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.preferences.LegacyPreferences;
import com.selnolia.dcm.caf.controller.ForwardController;
import com.selnolia.dcm.core.ControllerException;

import java.io.IOException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Base of the controllers that show a list page by page. A request for a page (parameter pgno,
 * counted from 1) shows that page of the list cached by the last request; any other request
 * restores the list anew. The list (as wrapDataListForRequest gives it) is put on the request under
 * getListKey(), the page number under "pgno", and the message type's JSP is rendered.
 */
public abstract class PaginatedListController extends ForwardController {

  private static final Logger log = LogManager.getLogger(PaginatedListController.class);

  /** The page number parameter and request attribute. */
  public static final String PAGE_NUMBER = "pgno";

  private static final int DEFAULT_PAGE_SIZE = 25;

  public void execute() throws ControllerException, ICCException, IOException {
    doControllerSpecificPreProcessing();
    IDataList list = null;
    if (request.getParameter(PAGE_NUMBER) != null) {
      list = retrieveListFromCache();
    }
    if (list == null) {
      list = restoreAndCacheList();
    }
    int page = getPageNumber();
    if (list != null && page > 1) {
      list.getPage(page - 1);
    }
    request.setAttribute(getListKey(), wrapDataListForRequest(list));
    request.setAttribute(PAGE_NUMBER, new Integer(page));
    doControllerSpecificProcessing();
    callJSP();
  }

  /**
   * The key the list is kept under (request attribute, and session attribute for most
   * controllers).
   */
  protected abstract String getListKey();

  /**
   * Restores the list for the request and keeps it for the following page requests.
   */
  protected abstract IDataList restoreAndCacheList() throws ICCException;

  /**
   * The list kept by the last restore; null when there is none.
   */
  protected abstract IDataList retrieveListFromCache();

  /**
   * What the page gets under getListKey(): the list itself, unless a controller wraps it.
   */
  protected Object wrapDataListForRequest(IDataList list) throws ICCException {
    return list;
  }

  /**
   * Runs before the list is restored or retrieved (for example an operation on the list).
   */
  protected void doControllerSpecificPreProcessing() throws ICCException {
  }

  /**
   * Runs after the list is on the request, before the JSP.
   */
  protected void doControllerSpecificProcessing() throws ICCException {
  }

  /**
   * The page asked for, counted from 1; 1 when none or no number is given.
   */
  protected int getPageNumber() {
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

  /**
   * The number of rows of a page: preference Application.pageSize, default 25.
   */
  protected int getDefaultPageSize() {
    String size = LegacyPreferences.getString("Application.pageSize");
    if (size != null) {
      try {
        return Integer.parseInt(size.trim());
      } catch (NumberFormatException e) {
        log.debug("Bad Application.pageSize " + size);
      }
    }
    return DEFAULT_PAGE_SIZE;
  }

  /**
   * Both conditions (AND); either one alone when the other is null.
   */
  protected IDsQuery buildUpQuery(IDsQuery mainQuery, IDsQuery query) {
    if (mainQuery == null) {
      return query;
    }
    if (query == null) {
      return mainQuery;
    }
    return QueryHelper.joinWhereClauses(mainQuery, DsQueryOperators.AND, query);
  }
}
