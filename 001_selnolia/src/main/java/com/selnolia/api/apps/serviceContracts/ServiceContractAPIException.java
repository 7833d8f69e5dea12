/*
 * Reports service contract failures as an OrderInquiryListAPIException, carrying a message, a
 * cause, or both.
 */
package com.selnolia.api.apps.serviceContracts;

import com.selnolia.api.apps.orderMgmt.oil.OrderInquiryListAPIException;

/**
 * Thrown when a service contract operation fails.
 */
public class ServiceContractAPIException extends OrderInquiryListAPIException {

  /**
   * For failures with no underlying exception.
   */
  public ServiceContractAPIException(String message) {
    super(message);
  }

  /**
   * Wraps a cause without adding text.
   */
  public ServiceContractAPIException(Exception exception) {
    super(exception);
  }

  /**
   * Adds context to a wrapped cause.
   */
  public ServiceContractAPIException(String message, Exception exception) {
    super(message, exception);
  }
}
