/*
 * Reports a failed storefront order operation as an OrderInquiryListAPIException, so handlers of
 * that type also catch it, with a message, a cause or both.
 */
package com.selnolia.api.apps.hosting.orderMgmt;

import com.selnolia.api.apps.orderMgmt.oil.OrderInquiryListAPIException;

/**
 * Thrown when a storefront (hosted) order operation fails.
 */
public class StorefrontOrderAPIException extends OrderInquiryListAPIException {

  public StorefrontOrderAPIException(String message) {
    super(message);
  }

  public StorefrontOrderAPIException(Exception exception) {
    super(exception);
  }

  public StorefrontOrderAPIException(String message, Exception exception) {
    super(message, exception);
  }
}
