package com.selnolia.apps.orderMgmt.orders.bizlet;

import com.selnolia.api.exception.ICCException;
import com.selnolia.bean.simple.OrderBean;
import com.selnolia.bean.simple.OrderStatusUpdateBean;
import com.selnolia.dcm.bizlet.Bizlet;

/**
 * Service the ERP calls with its order status messages (accepted, rejected, shipped) to move an
 * order through the order state machine.
 */
public interface OrderUpdateFromERPBizlet extends Bizlet {

  /** Performs the status input of the message on the order and gives the order back. */
  OrderBean updateStatus(OrderStatusUpdateBean orderStatusUpdateBean) throws ICCException;
}
