package com.selnolia.apps.orderMgmt.orders.bizAPI;

import com.selnolia.apps.orderMgmt.oil.bizAPI.SerializableOrderInquiryList;

/**
 * What the session keeps of an order that is being changed.
 */
public class SerializableOrder extends SerializableOrderInquiryList {

  public SerializableOrder(Order order) {
    super(order);
  }
}
