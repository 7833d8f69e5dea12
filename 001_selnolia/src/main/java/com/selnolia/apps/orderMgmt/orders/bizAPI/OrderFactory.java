package com.selnolia.apps.orderMgmt.orders.bizAPI;

import com.selnolia.api.apps.commerce.IInquiryList;
import com.selnolia.api.apps.commerce.InquiryListAPIException;
import com.selnolia.api.apps.orderMgmt.orders.IOrder;
import com.selnolia.api.apps.orderMgmt.orders.IOrderFactory;
import com.selnolia.api.apps.proposal.IProposal;
import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.dataservices.DsQueryOperators;
import com.selnolia.api.dataservices.IDsQuery;
import com.selnolia.api.dataservices.QueryHelper;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.apps.orderMgmt.oil.bizAPI.OrderInquiryListFactory;
import com.selnolia.apps.proposal.bizAPI.Proposal;
import com.selnolia.bean.simple.IAccProposal;
import com.selnolia.bean.simple.OrderBean;
import com.selnolia.dcm.core.SelnoliaAppEnv;

/**
 * The factory of orders (list type 2). An order is read as an OrderBean of its cart key (or found
 * by its order number) and wrapped as an Order.
 */
public class OrderFactory extends OrderInquiryListFactory implements IOrderFactory {

  /** Source type of an order placed from an order inquiry list (its list type). */
  protected static final Long SOURCE_TYPE_OIL = new Long(100L);

  protected Class getListClass() {
    return Order.class;
  }

  public IInquiryList getInquiryListFromDB(Long cartKey, boolean fillWithPrices) throws InquiryListAPIException {
    return getOrderFromDB(cartKey, fillWithPrices);
  }

  public IOrder getOrderFromDB(Long cartKey, boolean fillWithPrices) throws InquiryListAPIException {
    try {
      OrderBean bean = OrdersBeanFactory.getNewOrderBean();
      bean.setShoppingCartKey(cartKey);
      bean.restore();
      Order order = getOrder(bean);
      if (fillWithPrices) {
        order.fillCartWithPrices();
      }
      return order;
    } catch (InquiryListAPIException e) {
      throw e;
    } catch (ICCException e) {
      throw new InquiryListAPIException(e);
    }
  }

  public IOrder getOrder(String orderNumber, boolean fillWithPrices) throws InquiryListAPIException {
    try {
      return (IOrder) getInquiryList(getCartKeyFromOrderNumber(orderNumber), fillWithPrices);
    } catch (InquiryListAPIException e) {
      throw e;
    } catch (ICCException e) {
      throw new InquiryListAPIException(e);
    }
  }

  /** Wraps an order bean as an Order. */
  public Order getOrder(OrderBean bean) throws InquiryListAPIException {
    try {
      return (Order) OMWrapper.getObject(getListClass(), bean);
    } catch (ICCException e) {
      throw new InquiryListAPIException(e);
    }
  }

  public Long getCartKeyFromOrderNumber(String orderNumber) throws ICCException {
    OrderBean bean = OrdersBeanFactory.getNewOrderBean();
    IDsQuery query = QueryHelper.newWhereClause("OrderNumber", DsQueryOperators.EQUALS_IGNORE_CASE, orderNumber);
    bean.restore(new DataContext(), query);
    return bean.getShoppingCartKey();
  }

  public void removeOrderFromSession(Long cartKey) {
    SelnoliaAppEnv.getCurrentSession().removeAttribute(SESSION_KEY_PREFIX + cartKey);
  }

  /**
   * The cart becomes an order: its source type is that of an order inquiry list unless set, any
   * service contractible line of quantity above one is split into lines of one, and the lines and
   * the order get their start states. Placing it is left to the caller.
   */
  public IOrder createNewOrderObjFromOIL(Long cartKey) throws InquiryListAPIException {
    try {
      OrderBean bean = OrdersBeanFactory.getNewOrderBean();
      bean.setShoppingCartKey(cartKey);
      bean.restore();
      Order order = getOrder(bean);
      if (bean.getSourceType() == null) {
        bean.setSourceType(SOURCE_TYPE_OIL);
      }
      order.ensureSingleQuantityForServiceContractibleItems();
      order.setInitState();
      return order;
    } catch (InquiryListAPIException e) {
      throw e;
    } catch (ICCException e) {
      throw new InquiryListAPIException(e);
    }
  }

  /**
   * The quote is placed as an order of the same key (see Order(IProposal, Long)).
   */
  public IOrder placeQuote(IAccProposal proposal, Long originalContainerKey) throws ICCException {
    IProposal quote = (IProposal) OMWrapper.getObject(Proposal.class, proposal);
    return (IOrder) OMWrapper.getObject(getListClass(), quote, originalContainerKey);
  }
}
