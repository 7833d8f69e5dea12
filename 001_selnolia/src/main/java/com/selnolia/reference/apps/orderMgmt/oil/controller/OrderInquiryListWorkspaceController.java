package com.selnolia.reference.apps.orderMgmt.oil.controller;

import com.selnolia.api.apps.commerce.CommerceAPI;
import com.selnolia.api.apps.commerce.CommerceException;
import com.selnolia.api.apps.commerce.IInquiryListFactory;
import com.selnolia.api.apps.commerce.query.ICommerceQuery;
import com.selnolia.api.apps.orderMgmt.orders.IOrderFactory;
import com.selnolia.api.apps.serviceContracts.IServiceContractFactory;
import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.dataservices.IDataList;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.dcm.core.ControllerException;
import com.selnolia.dcm.core.SelnoliaSession;
import com.selnolia.reference.apps.commerce.controller.CommerceWorkspaceController;

import java.io.IOException;

/**
 * The workspace of order inquiry lists (carts): the current user's active lists (tab "Active",
 * the default) or the lists routed to them (tab "Routed"), one page at a time. Order and contract
 * workspaces build on it with their own factory and query.
 */
public class OrderInquiryListWorkspaceController extends CommerceWorkspaceController {

  protected IInquiryListFactory getListFactory() {
    return CommerceAPI.getFactory(100);
  }

  /** The list type this workspace shows. */
  protected int getCommerceCategoryForController() {
    return 100;
  }

  protected String getLineItemDataObjectName() {
    return "OrderInquiryListLineItem";
  }

  /**
   * Orders and contracts are listed as LightWeightOrders rows, other lists as LightWeightShoppingCarts
   * rows.
   */
  protected IDataList getEmptyListBean() throws CommerceException {
    IInquiryListFactory factory = getListFactory();
    String beanName = (factory instanceof IOrderFactory || factory instanceof IServiceContractFactory)
        ? "com.selnolia.bean.simple.LightWeightOrdersListBean"
        : "com.selnolia.bean.simple.LightWeightShoppingCartsListBean";
    try {
      return (IDataList) OMWrapper.getObjectByName(beanName);
    } catch (ICCException e) {
      throw new CommerceException(e);
    }
  }

  protected IDataList restoreList() throws CommerceException {
    ICommerceQuery query = getReSortQuery();
    if (query == null) {
      query = "Routed".equals(getTab()) ? getRoutedListsQuery() : getActiveListsQuery();
    }
    DataContext context = new DataContext();
    context.setCacheId(getCacheID());
    context.setMaxResults(getMaxResults());
    context.setNumPerPage(getPaginationSize());
    IDataList lists = getListFactory().getLists(context, query);
    return wrapSimpleBeanWithPresentationBean(lists);
  }

  /** Shows the page of the workspace; subclasses may redirect instead. */
  protected void routeToJSP() throws ControllerException, ICCException, IOException {
    super.callJSP();
  }

  protected void callJSP() throws IOException, ControllerException {
    try {
      routeToJSP();
    } catch (ICCException e) {
      throw new ControllerException(e);
    }
  }

  protected SelnoliaSession getSession() {
    return session;
  }
}
