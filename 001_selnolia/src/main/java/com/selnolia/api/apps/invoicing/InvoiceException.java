package com.selnolia.api.apps.invoicing;

import com.selnolia.api.exception.ICCException;

/**
 * Thrown when an invoice cannot be created, restored or sent.
 */
public class InvoiceException extends ICCException {

  public InvoiceException(String message) {
    super(message);
  }

  public InvoiceException(Exception exception) {
    super(exception);
  }

  public InvoiceException(String message, Exception exception) {
    super(message, exception);
  }
}
