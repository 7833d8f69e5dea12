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
import com.selnolia.reference.apps.commerce.controller.WorkspaceRequestRouterController;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The workspace of order inquiry lists (carts): the current user's active lists (tab "Active",
 * the default) or the lists routed to them (tab "Routed"), one page at a time. The wish list,
 * template, registry and proposal tabs (WorkspaceRequestRouterController) list the lists of their
 * type the same way. Order and contract workspaces build on it with their own factory and query.
 */
public class OrderInquiryListWorkspaceController extends CommerceWorkspaceController {

  /** The list type of a tab's message type, or of an operation that makes a new list. */
  protected static final Map LIST_TYPES = new HashMap();
  static {
    LIST_TYPES.put(WorkspaceRequestRouterController.WISH_LIST_WORKSPACE_DISPLAY, Integer.valueOf(130));
    LIST_TYPES.put(WorkspaceRequestRouterController.TEMPLATE_WORKSPACE_DISPLAY, Integer.valueOf(140));
    LIST_TYPES.put(WorkspaceRequestRouterController.REGISTRIES_WORKSPACE_DISPLAY, Integer.valueOf(150));
    LIST_TYPES.put(WorkspaceRequestRouterController.PROPOSAL_TAB + WorkspaceRequestRouterController.WORKSPACE_DISPLAY_SUFFIX,
        Integer.valueOf(11));
    LIST_TYPES.put("NewWishListAndView", Integer.valueOf(130));
    LIST_TYPES.put("NewTemplateAndView", Integer.valueOf(140));
  }

  protected IInquiryListFactory getListFactory() {
    return CommerceAPI.getFactory(getCommerceCategoryForController());
  }

  /**
   * The list type this workspace shows or makes: that of the operation, else that of the message
   * type; carts (100) otherwise.
   */
  protected int getCommerceCategoryForController() {
    Integer type = (Integer) LIST_TYPES.get(request.getParameter("Operation"));
    if (type == null) {
      type = (Integer) LIST_TYPES.get(request.getMessageType());
    }
    return type == null ? 100 : type.intValue();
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
      if ("Routed".equals(getTab())) {
        query = getRoutedListsQuery();
      } else {
        query = getActiveListsQuery();
        query.addSearchParameter("CartType", Long.valueOf(getCommerceCategoryForController()));
      }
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
