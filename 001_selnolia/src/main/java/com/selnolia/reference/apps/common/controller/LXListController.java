package com.selnolia.reference.apps.common.controller;

import com.selnolia.api.dataservices.IDataList;
import com.selnolia.api.exception.ICCException;
import com.selnolia.dcm.caf.controller.ForwardController;

/**
 * Base of the controllers that show a list read from the database, or from the session when the
 * request asks for the cached one (parameter useCachedList=true, for example to show it sorted
 * again).
 */
public abstract class LXListController extends ForwardController {

  public static final String USE_CACHED_LIST = "useCachedList";

  /**
   * Gets the list (cached or from the database), keeps it and puts it on the request.
   */
  protected void getAndSetList() throws ICCException {
    IDataList list = null;
    if ("true".equalsIgnoreCase(request.getParameter(USE_CACHED_LIST))) {
      list = getListFromCache();
    }
    if (list == null) {
      list = getListFromDatabase();
    }
    cacheList(list);
    attachListBeanToRequest(list);
  }

  protected abstract IDataList getListFromDatabase() throws ICCException;

  protected abstract IDataList getListFromCache() throws ICCException;

  protected abstract void cacheList(IDataList list);

  protected abstract void attachListBeanToRequest(IDataList list);
}
