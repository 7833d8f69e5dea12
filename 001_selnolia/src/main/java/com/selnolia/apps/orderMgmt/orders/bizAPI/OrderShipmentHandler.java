package com.selnolia.apps.orderMgmt.orders.bizAPI;

import com.selnolia.api.appservices.stateMachine.IActionHandler;
import com.selnolia.api.appservices.stateMachine.IInput;
import com.selnolia.api.appservices.stateMachine.InputFailedException;
import com.selnolia.api.exception.ICCException;
import com.selnolia.bean.simple.IRdOrderShipmentUpdate;
import com.selnolia.bean.simple.IRdUser;
import com.selnolia.bean.simple.OrderBean;
import com.selnolia.bean.simple.OrderShipmentUpdateLineItemBean;

import java.util.Hashtable;
import java.util.ListIterator;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Order state machine action of a shipment message (the OrderShipmentUpdate under "shipmentBean"):
 * ships each line the message names (OrderLineItem.shipOneLine, which moves the line to shipped or
 * partially shipped) and puts the order in the input's next state, from which the order's
 * shipping state is chosen.
 */
public class OrderShipmentHandler implements IActionHandler {

  private static final Logger log = LogManager.getLogger(OrderShipmentHandler.class);

  public void performInputAction(IInput input, Object obj, IRdUser user, Hashtable ht)
      throws InputFailedException {
    Order order = (Order) obj;
    IRdOrderShipmentUpdate sub = (ht == null) ? null : (IRdOrderShipmentUpdate) ht.get("shipmentBean");
    try {
      if (sub != null) {
        for (ListIterator it = sub.getOrderShipmentUpdateLineItemIterator(); it.hasNext();) {
          OrderShipmentUpdateLineItemBean sil = (OrderShipmentUpdateLineItemBean) it.next();
          if (sil.getLineKey() == null) {
            throw new ICCException(order.OrdersBundle.getString("CMGT_ORDERS_INCORRECT_LINE_SHIPMENT"));
          }
          OrderLineItem line = order.getOrderLineItemGivenLineKey(sil.getLineKey().intValue());
          line.shipOneLine(sil);
        }
      } else {
        log.debug("Shipment input without a shipment message on order " + order.getKey());
      }
      ((OrderBean) order.getDataBean()).setOrderStatus(input.getNextStateId());
    } catch (ICCException e) {
      throw new InputFailedException(e);
    }
  }
}
