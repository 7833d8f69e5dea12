package com.selnolia.api.apps.invoicing;

import com.selnolia.bean.simple.IAccInvoice;

/**
 * An invoice: header and lines billed for an order or a shipment.
 */
public interface IInvoice {

  /** The invoice's data bean. */
  IAccInvoice getAccInvoice();

  /** The line with the given key, or null if the invoice has none. */
  IInvoiceLineItem getLineItem(Long lineKey) throws InvoiceException;
}
