package com.selnolia.apps.orderMgmt.orders.bizlet;

import com.selnolia.api.apps.orderMgmt.orders.OrdersAPI;
import com.selnolia.api.exception.ICCException;
import com.selnolia.apps.orderMgmt.orders.bizAPI.Order;
import com.selnolia.bean.simple.OrderBean;
import com.selnolia.bean.simple.OrderStatusUpdateBean;
import com.selnolia.dcm.bizlet.AbstractBizlet;

/**
 * Takes the ERP's status message of an order (its key, the order input and the ERP's order number,
 * tax and shipping) into Order.processStatusMsg, which moves the order and its lines and writes
 * the lines' history.
 */
public class OrderUpdateFromERPBizletImpl extends AbstractBizlet implements OrderUpdateFromERPBizlet {

  public OrderBean updateStatus(OrderStatusUpdateBean orderStatusUpdateBean) throws ICCException {
    Order order = (Order) OrdersAPI.getFactory().getInquiryList(orderStatusUpdateBean.getShoppingCartKey(), false);
    order.processStatusMsg(orderStatusUpdateBean.getOrderStatusInputCode(), orderStatusUpdateBean.getERPOrderNumber(),
        orderStatusUpdateBean.getTax(), orderStatusUpdateBean.getShippingCharges());
    return (OrderBean) order.getAccOrder();
  }
}
