/*
 * Exception for order inquiry list operations; as a subclass of InquiryListAPIException it also
 * reaches handlers of that type, and each constructor hands its arguments to the matching
 * superclass constructor.
 */
package com.selnolia.api.apps.orderMgmt.oil;

import com.selnolia.api.apps.commerce.InquiryListAPIException;

/**
 * Thrown when an order inquiry list operation fails.
 */
public class OrderInquiryListAPIException extends InquiryListAPIException {

  public OrderInquiryListAPIException(String message) {
    super(message);
  }

  public OrderInquiryListAPIException(Exception exception) {
    super(exception);
  }

  public OrderInquiryListAPIException(String message, Exception exception) {
    super(message, exception);
  }
}
