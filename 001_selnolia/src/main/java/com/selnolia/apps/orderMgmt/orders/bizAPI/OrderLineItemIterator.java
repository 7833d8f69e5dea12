/*
 * Wraps each line bean of an order as an OrderLineItem through the object manager.
 */
package com.selnolia.apps.orderMgmt.orders.bizAPI;

import com.selnolia.api.apps.commerce.IInquiryListLineItem;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.apps.commerce.bizAPI.ShoppingCart;
import com.selnolia.apps.orderMgmt.oil.bizAPI.OrderInquiryListLineItemIterator;
import com.selnolia.bean.simple.LineItemBean;

import java.util.ListIterator;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Iterator that wraps each line bean of an order as an OrderLineItem.
 */
public class OrderLineItemIterator extends OrderInquiryListLineItemIterator {

  private static final Logger log = LogManager.getLogger(OrderLineItemIterator.class);

  public OrderLineItemIterator(Order order, ListIterator iter) {
    super(order, iter);
  }

  protected IInquiryListLineItem getInquiryListLineItem(ShoppingCart list, LineItemBean li) {
    try {
      return (OrderLineItem) OMWrapper.getObject(OrderLineItem.class, list, li);
    } catch (Exception e) {
      // Unlike the inherited version, which logs the failure and gives null, a bean that cannot be
      // wrapped fails the iteration with an IllegalStateException that carries the cause, so no
      // null line is returned.
      log.error(e.getMessage(), e);
      throw new IllegalStateException(e.getMessage(), e);
    }
  }
}
