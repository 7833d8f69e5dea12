/*
 * Creates empty beans for orders, order lines, line ship addresses, serial items, shipment updates
 * and line ship info. Each static method asks the object manager (OMWrapper.getObjectByName) for
 * an object of the fully qualified bean class name and casts the result to that class. Any
 * ICCException from the object manager goes straight to the caller.
 */
package com.selnolia.apps.orderMgmt.orders.bizAPI;

import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.bean.simple.OrderBean;
import com.selnolia.bean.simple.OrderLineItemBean;
import com.selnolia.bean.simple.OrderLineItemShipInfoBean;
import com.selnolia.bean.simple.OrderLineItemShipOrderAddressBean;
import com.selnolia.bean.simple.OrderSerialItemBean;
import com.selnolia.bean.simple.OrderShipmentUpdateInfoBean;

/**
 * New (empty) beans of orders, their lines, serial items and shipments.
 */
public class OrdersBeanFactory {

  /**
   * The name string and the cast must name the same class. If the object manager returns another
   * type, this line throws a ClassCastException instead of an ICCException.
   */
  public static OrderBean getNewOrderBean() throws ICCException {
    return (OrderBean) OMWrapper.getObjectByName("com.selnolia.bean.simple.OrderBean");
  }

  public static OrderLineItemBean getNewOrderLineItemBean() throws ICCException {
    return (OrderLineItemBean) OMWrapper.getObjectByName("com.selnolia.bean.simple.OrderLineItemBean");
  }

  public static OrderLineItemShipOrderAddressBean getNewOrderLineItemShipOrderAddressBean() throws ICCException {
    return (OrderLineItemShipOrderAddressBean) OMWrapper.getObjectByName(
        "com.selnolia.bean.simple.OrderLineItemShipOrderAddressBean");
  }

  public static OrderSerialItemBean getNewOrderSerialItemBean() throws ICCException {
    return (OrderSerialItemBean) OMWrapper.getObjectByName("com.selnolia.bean.simple.OrderSerialItemBean");
  }

  public static OrderShipmentUpdateInfoBean getNewOrderShipmentUpdateInfoBean() throws ICCException {
    return (OrderShipmentUpdateInfoBean) OMWrapper.getObjectByName(
        "com.selnolia.bean.simple.OrderShipmentUpdateInfoBean");
  }

  public static OrderLineItemShipInfoBean getNewOrderLineItemShipInfoBean() throws ICCException {
    return (OrderLineItemShipInfoBean) OMWrapper.getObjectByName(
        "com.selnolia.bean.simple.OrderLineItemShipInfoBean");
  }
}
