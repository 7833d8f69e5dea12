/*
 * Reports sales contract failures as an OrderInquiryListAPIException, so handlers of that type
 * also catch them.
 */
package com.selnolia.api.apps.salesContracts;

import com.selnolia.api.apps.orderMgmt.oil.OrderInquiryListAPIException;

/**
 * Thrown when a sales contract operation fails.
 */
public class SalesContractAPIException extends OrderInquiryListAPIException {

  /**
   * Keeps the cause with no message of its own.
   */
  public SalesContractAPIException(Exception exception) {
    super(exception);
  }

  /**
   * Adds a message to the wrapped cause.
   */
  public SalesContractAPIException(String message, Exception exception) {
    super(message, exception);
  }
}
