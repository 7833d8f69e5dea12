package com.selnolia.api.apps.invoicing;

import com.selnolia.bean.simple.IRdInvoiceLineItem;

/**
 * One billed line of an invoice.
 */
public interface IInvoiceLineItem {

  /** The invoice the line belongs to. */
  IInvoice getInvoice();

  /** The line's data bean. */
  IRdInvoiceLineItem getRdInvoiceLineItem();
}
