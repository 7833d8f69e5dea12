/*
 * Pairs an invoice with one of its line beans. The constructor stores both references as given,
 * with no null check, and the getters return them unchanged.
 */
package com.selnolia.apps.invoicing.bizAPI;

import com.selnolia.api.apps.invoicing.IInvoice;
import com.selnolia.api.apps.invoicing.IInvoiceLineItem;
import com.selnolia.bean.simple.IRdInvoiceLineItem;

/**
 * A line of an invoice, read through its bean.
 */
public class InvoiceLineItem implements IInvoiceLineItem {

  /**
   * This is the owning invoice that getInvoice returns. Subclasses can reach it because it is
   * protected.
   */
  protected IInvoice invoice;
  protected IRdInvoiceLineItem lineBean;

  public InvoiceLineItem(IInvoice invoice, IRdInvoiceLineItem lineBean) {
    this.invoice = invoice;
    this.lineBean = lineBean;
  }

  @Override
  public IInvoice getInvoice() {
    return invoice;
  }

  @Override
  public IRdInvoiceLineItem getRdInvoiceLineItem() {
    return lineBean;
  }
}
