/*
 * Saves price-list priorities edited on the list page. It reads numbered PriceListKeyN and
 * pricePriorityN pairs from the request and applies them to the price-list list cached in the
 * session by PriceListListController. It sends the whole list to IPriceList.updatePriceLists, then
 * runs the parent's parameter handling. The list must already be cached under "PriceList.List"
 * when this runs.
 */
package com.selnolia.reference.apps.pricingMgr.pricingAdmin.controller;

import com.selnolia.api.apps.pricingMgr.pricingAdmin.IPriceList;
import com.selnolia.api.dataservices.IDataList;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.bean.simple.PriceListHeaderBean;
import com.selnolia.bean.simple.PriceListHeaderListBean;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PriceListUpdateController extends PriceListListController {
    private static final Logger LOG = LogManager.getLogger(PriceListUpdateController.class);

    @Override
    protected void doControllerSpecificProcessing() throws ICCException {
        if (LOG.isDebugEnabled()) {
            Enumeration pNames = request.getParameterNames();
            LOG.debug("List of parameters received by PriceListUpdateController");
            while (pNames.hasMoreElements()) {
            	String pName = (String) pNames.nextElement();
            	LOG.debug("Parameter " + pName + " has value " + request.getParameter(pName));
            }
        }
        HashMap keysToPrioritiesMap = new HashMap();
        int i = 0;
        boolean foundPriority = false;
        // Reading stops at the first missing or empty key, so the indices must run without gaps
        // from 0. For example, with keys 0, 1 and 3 posted, key 3 is ignored.
        String priceListKeyStr = request.getParameter("PriceListKey" + i);
    while (priceListKeyStr != null && !priceListKeyStr.equals("")) {
      priceListKeyStr = priceListKeyStr.trim();
      // A non-numeric key or priority aborts the whole update with an ICCException. No list is
      // sent in that case.
      try {
        Long priceListKey = new Long(priceListKeyStr);
        String priorityStr = request.getParameter("pricePriority" + i);
        // A key with a blank priority is left out of the map, which means its priority is cleared
        // below.
        if (priorityStr != null && !priorityStr.equals("")) {
          Long pricePriority = new Long(priorityStr);
          keysToPrioritiesMap.put(priceListKey, pricePriority);
        }
      } 
      catch (NumberFormatException ne) {
        throw new ICCException(ne);
      } 
      
      i++;
      priceListKeyStr = request.getParameter("PriceListKey" + i);
    }
    IDataList bean = retrieveListFromCache();
    PriceListHeaderListBean priceListListBean = (PriceListHeaderListBean) bean;
    Iterator plIter = priceListListBean.getIterator();
    while (plIter.hasNext()) {
      PriceListHeaderBean plBean = (PriceListHeaderBean) plIter.next();
      // Every cached price list with no posted priority, including ones not on the page, gets a
      // null priority.
      Long priority = (Long) keysToPrioritiesMap.get(plBean.getPriceListKey());
      if (priority != null)
        plBean.setPricePriority(priority);
      else
        plBean.setPricePriority(null);
    }
    IPriceList priceListAPI = (IPriceList) OMWrapper.getObject(IPriceList.class);
    priceListAPI.updatePriceLists(priceListListBean);    
    // Runs after the update, so the request attributes still hold the search and sort state for
    // redisplay.
    super.doControllerSpecificProcessing();
  }
}
