package com.selnolia.apps.orderMgmt.orders.bizAPI;

import com.selnolia.bean.simple.OrderSerialItemBean;

/**
 * A serial-numbered item shipped on an order line.
 */
public class OrderSerialItem {

  protected OrderLineItem line;
  protected OrderSerialItemBean serialItemBean;

  public OrderSerialItem(OrderLineItem line, OrderSerialItemBean serialItemBean) {
    this.line = line;
    this.serialItemBean = serialItemBean;
  }
}
