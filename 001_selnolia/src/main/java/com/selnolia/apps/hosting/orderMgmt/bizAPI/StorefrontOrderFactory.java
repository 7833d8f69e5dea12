package com.selnolia.apps.hosting.orderMgmt.bizAPI;

import com.selnolia.api.apps.commerce.ICartStatusConstants;
import com.selnolia.api.apps.commerce.IInquiryList;
import com.selnolia.api.apps.commerce.InquiryListAPIException;
import com.selnolia.api.apps.hosting.orderMgmt.IStorefrontOrder;
import com.selnolia.api.apps.hosting.orderMgmt.IStorefrontOrderFactory;
import com.selnolia.api.apps.hosting.orderMgmt.IStorefrontOrderStateMachine;
import com.selnolia.api.apps.hosting.orderMgmt.StorefrontOrderAPIException;
import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.dataservices.DsQueryOperators;
import com.selnolia.api.dataservices.IDsQuery;
import com.selnolia.api.dataservices.QueryHelper;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.apps.orderMgmt.oil.bizAPI.OrderInquiryListFactory;
import com.selnolia.bean.simple.IAccLightWeightOrdersList;
import com.selnolia.bean.simple.LightWeightOrdersListBean;
import com.selnolia.dcm.util.StorefrontConstants;

import java.sql.Timestamp;
import java.util.ArrayList;

/**
 * The factory of storefront orders (list type 110): orders placed at a hosted storefront and
 * handled by the storefront administrator.
 */
public class StorefrontOrderFactory extends OrderInquiryListFactory implements IStorefrontOrderFactory {

  private static final IStorefrontOrderStateMachine STATE_MACHINE = new StorefrontOrderStateMachine();

  protected Class getListClass() {
    return StorefrontOrder.class;
  }

  public IStorefrontOrderStateMachine getStorefrontOrderStateMachine() {
    return STATE_MACHINE;
  }

  public IInquiryList createNewInquiryListTransient(String name, Long currencyCode,
      Long customerTypeCode, Long createdBy, Long ownedBy) throws InquiryListAPIException {
    return newList(new Object[] {name, currencyCode, customerTypeCode, null, createdBy, ownedBy,
        Boolean.FALSE});
  }

  public IStorefrontOrder createNewStorefrontOrder(String name, Long currencyCode,
      Long customerTypeCode, Timestamp dateTransferred) throws InquiryListAPIException {
    return (IStorefrontOrder) newList(new Object[] {name, currencyCode, customerTypeCode,
        dateTransferred});
  }

  /**
   * A placed order (cart status ORDERED) is read as an order, whose lines are order lines; any
   * other list as an order inquiry list.
   */
  public IInquiryList getInquiryListFromDB(Long listKey, boolean fillWithPrices) throws InquiryListAPIException {
    try {
      LightWeightOrdersListBean list = (LightWeightOrdersListBean) OMWrapper.getObjectByName(
          "com.selnolia.bean.simple.LightWeightOrdersListBean");
      list.restore(new DataContext(), QueryHelper.newWhereClause("ShoppingCartKey", DsQueryOperators.EQUALS, listKey));
      boolean placed = list.getLightWeightOrdersCount() > 0
          && ICartStatusConstants.ORDERED.equals(list.getLightWeightOrdersBean(0).getCartStatusCode());
      return newList(new Object[] {listKey, Boolean.valueOf(fillWithPrices), Boolean.valueOf(placed)});
    } catch (ICCException e) {
      throw new InquiryListAPIException(e);
    }
  }

  /**
   * The placed orders of a storefront, newest first or oldest first, each criterion that is given
   * narrowing them: the customer's partner name, the owner's first and last name, the owner, the
   * order status, a SKU on one of its lines, the PO number and the order number.
   *
   * @param cacheID the list cache to page through (may be null)
   * @param ascending true for the oldest orders first
   */
  public IAccLightWeightOrdersList getStorefrontOrdersForStorefront(Long storefrontKey,
      String customerPartnerName, String userFirstName, String userLastName, Long orderStatus,
      String productID, String poNumber, String orderNumber, String cacheID, boolean ascending,
      int maxResults, int paginationSize) throws StorefrontOrderAPIException {
    try {
      ArrayList clauses = new ArrayList();
      clauses.add(QueryHelper.newWhereClause("StorefrontKey", DsQueryOperators.EQUALS, storefrontKey));
      clauses.add(QueryHelper.newWhereClause("CartStatusCode", DsQueryOperators.EQUALS, ICartStatusConstants.ORDERED));
      addText(clauses, "PartnerName", customerPartnerName);
      addText(clauses, "FirstName", userFirstName);
      addText(clauses, "LastName", userLastName);
      addText(clauses, "PONumber", poNumber);
      addText(clauses, "OrderNumber", orderNumber);
      if (orderStatus != null) {
        clauses.add(QueryHelper.newWhereClause("OrderStatus", DsQueryOperators.EQUALS, orderStatus));
      }
      if (productID != null && productID.trim().length() > 0) {
        IDsQuery skuClause = QueryHelper.newWhereClause("SKU", DsQueryOperators.EQUALS_IGNORE_CASE, productID.trim());
        clauses.add(QueryHelper.newSubQuery("ShoppingCartKey", "LineItem", skuClause));
      }
      IDsQuery query = QueryHelper.joinWhereClauses(DsQueryOperators.AND, clauses);
      LightWeightOrdersListBean list = (LightWeightOrdersListBean) OMWrapper.getObjectByName(
          "com.selnolia.bean.simple.LightWeightOrdersListBean");
      list.addSort("CreateDate", !ascending);
      DataContext context = new DataContext();
      context.setCacheId(cacheID);
      context.setMaxResults(maxResults);
      context.setNumPerPage(paginationSize);
      // the storefront is named by the query, not taken from the session's storefront
      context.putProperty("StorefrontFilter", StorefrontConstants.STOREFRONT_FILTER_NONE);
      list.restore(context, query);
      return list;
    } catch (ICCException e) {
      throw new StorefrontOrderAPIException(e);
    }
  }

  private static void addText(ArrayList clauses, String field, String value) {
    if (value != null && value.trim().length() > 0) {
      clauses.add(QueryHelper.newWhereClause(field, DsQueryOperators.EQUALS_IGNORE_CASE, value.trim()));
    }
  }
}
