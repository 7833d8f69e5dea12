package com.selnolia.reference.apps.hosting.orderMgmt.controller;

import com.selnolia.api.apps.commerce.CommerceAPI;
import com.selnolia.api.apps.commerce.CommerceUtils;
import com.selnolia.api.apps.hosting.orderMgmt.IStorefrontOrder;
import com.selnolia.api.apps.hosting.orderMgmt.IStorefrontOrderFactory;
import com.selnolia.api.apps.hosting.orderMgmt.IStorefrontOrderLineItem;
import com.selnolia.api.apps.hosting.orderMgmt.IStorefrontOrderStateMachineConstants;
import com.selnolia.api.apps.orderMgmt.oil.IOrderInquiryList;
import com.selnolia.api.exception.ICCException;
import com.selnolia.reference.apps.orderMgmt.oil.bean.OrderInquiryListLineItemPresentationBean;
import com.selnolia.reference.apps.orderMgmt.oil.controller.OILLineAddrChangeProcessController;

import java.util.HashSet;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class StorefrontOILLineAddrChangeProcessController extends OILLineAddrChangeProcessController {
  
  private static final Logger log = LogManager.getLogger(StorefrontOILLineAddrChangeProcessController.class);

  protected String PARAM_ACTION_ON_LINE = "ActionOnLine";
  protected String PARAM_SHIP_QUANTITY = "shipQty";
  

  /**
   * Changes the status of the <code>IStorefrontOrderLineItem</code>
   * based on the to field selected.
   *
   * @param ioil the <code>IOrderInquiryList</code> against which the changes have to be affected.
   * @param LIPBean the <code>OrderInquiryListLineItemPresentationBean</code> containing the order inquiry list line item
   * who's status is to be changed.
   *
   * @exception ICCException if operation failed.
   */
  protected void setLineValues(IOrderInquiryList ioil,
                               OrderInquiryListLineItemPresentationBean LIPBean)
  throws ICCException{
    super.setLineValues(ioil, LIPBean);
    IStorefrontOrderLineItem storefrontLine = (IStorefrontOrderLineItem)LIPBean.getInquiryListLineItem();
    if (CommerceUtils.getIsStorefrontAdmin()) {
      try {
        String action = request.getParameter(PARAM_ACTION_ON_LINE);
        Long lAction = new Long(action);
        if (!lAction.equals(new Long(-1L))) { // if there is an action
          if (lAction.equals(IStorefrontOrderStateMachineConstants.ADMIN_IN_PROCESS_LINE_ACTION)) {
            storefrontLine.resetToInProcessTransient();
          } else if (lAction.equals(IStorefrontOrderStateMachineConstants.ADMIN_CANCEL_LINE_ACTION)) {
            storefrontLine.cancelTransient();
          } else if (lAction.equals(IStorefrontOrderStateMachineConstants.ADMIN_REJECT_LINE_ACTION)) {
            storefrontLine.rejectTransient();
          } else if (lAction.equals(IStorefrontOrderStateMachineConstants.ADMIN_SHIP_LINE_ACTION)) {
            // if no quantity is specified, then it is assumed that the 
            // entire quantity has to be shipped.
            storefrontLine.shipLineTransient( storefrontLine.getDataBean().getQuantity() );
          }
        } else { // else just the quantity has changed
          String shipQty = request.getParameter(PARAM_SHIP_QUANTITY);
          Long lShipQty = new Long(shipQty);
          storefrontLine.shipLineTransient(lShipQty);
        }
      } catch (Exception e) {
        log.error("Unable to apply the line action or ship quantity: " + e.getMessage(), e);
      }
    }
  }
  
  /**
   * Adds the storefront admin specific fields to be removed from the request parameters.
   *
   * @param excludes <code>HashSet</code> containing the request parameters to exclude.
   */
  protected void setExcludes(HashSet excludes) {
    super.setExcludes(excludes);
    if (CommerceUtils.getIsStorefrontAdmin()) {
      excludes.add("domChangeStatus");
      excludes.add("shipQty");
      excludes.add("ActionOnLine");
    }
  }
  
  /**
   * Sets the dirty flag for the <code>IStorefrontOrderLineItem</code> that's wrapped
   * by the <code>OrderInquiryListLineItemPresentationBean</code> to true.
   *
   * @param LIPBean <code>OrderInquiryListLineItemPresentationBean</code> containing the
   * <code>IStorefrontOrderLineItem</code> object which needs to be set dirty.
   */
  protected void setDirty(OrderInquiryListLineItemPresentationBean LIPBean) throws ICCException {
    IStorefrontOrderLineItem storefrontLine = (IStorefrontOrderLineItem)LIPBean.getInquiryListLineItem();
    storefrontLine.setDirty(true);
  }
  
  /**
   * Returns the <code>IOrderInquiryList</code> from the DB.
   * @return <code>IOrderInquiryList</code> from the database.
   */
  protected IOrderInquiryList getOILBeanFromDB() throws ICCException{
    String key = request.getParameter("ShoppingCartKey");
    IStorefrontOrderFactory factory = (IStorefrontOrderFactory)CommerceAPI.getFactory(110);
    boolean fillPrices=true;
    IStorefrontOrder order = (IStorefrontOrder)factory.getInquiryList(new Long(key), fillPrices);
    return order;
  }
  
}
