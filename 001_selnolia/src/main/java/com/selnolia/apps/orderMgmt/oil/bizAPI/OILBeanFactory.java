/*
 * Hands out new address beans for order inquiry lists. Each static method asks the object manager
 * for a bean by its fully qualified class name and casts the result, so the name string and the
 * cast type must name the same class. An ICCException from the object manager reaches the caller
 * unchanged.
 */
package com.selnolia.apps.orderMgmt.oil.bizAPI;

import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.bean.simple.BillOrderAddressBean;
import com.selnolia.bean.simple.OrderLineItemShipOrderAddressBean;
import com.selnolia.bean.simple.ShipOrderAddressBean;
import com.selnolia.bean.simple.SoldOrderAddressBean;

/**
 * New (empty) address beans of order inquiry list headers and lines.
 */
public class OILBeanFactory {

  public static BillOrderAddressBean getNewBillOrderAddressBean() throws ICCException {
    return (BillOrderAddressBean) OMWrapper.getObjectByName("com.selnolia.bean.simple.BillOrderAddressBean");
  }

  public static ShipOrderAddressBean getNewShipOrderAddressBean() throws ICCException {
    return (ShipOrderAddressBean) OMWrapper.getObjectByName("com.selnolia.bean.simple.ShipOrderAddressBean");
  }

  public static SoldOrderAddressBean getNewSoldOrderAddressBean() throws ICCException {
    return (SoldOrderAddressBean) OMWrapper.getObjectByName("com.selnolia.bean.simple.SoldOrderAddressBean");
  }

  public static OrderLineItemShipOrderAddressBean getNewOrderLineItemShipOrderAddressBean() throws ICCException {
    return (OrderLineItemShipOrderAddressBean) OMWrapper.getObjectByName(
        "com.selnolia.bean.simple.OrderLineItemShipOrderAddressBean");
  }
}
