/*
 * Order failures; as a subclass of OrderInquiryListAPIException they also reach handlers of that
 * type and of InquiryListAPIException, and each constructor passes straight to the superclass.
 */
package com.selnolia.api.apps.orderMgmt.orders;

import com.selnolia.api.apps.orderMgmt.oil.OrderInquiryListAPIException;

/**
 * Thrown when an order operation fails.
 */
public class OrderAPIException extends OrderInquiryListAPIException {

  public OrderAPIException(String message) {
    super(message);
  }

  public OrderAPIException(Exception exception) {
    super(exception);
  }

  public OrderAPIException(String message, Exception exception) {
    super(message, exception);
  }
}
