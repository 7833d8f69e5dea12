/*
 * Wraps one invoice line item for display. The constructor fetches the line's IRdInvoiceLineItem
 * once, and every getter reads from that bean. Text getters turn null into "". Formatted prices
 * are passed to the owning InvoicePresentationBean, so every line of an invoice uses that
 * invoice's currency formatting.
 */
package com.selnolia.reference.apps.invoicing.bean;

import com.selnolia.api.apps.invoicing.IInvoiceLineItem;
import com.selnolia.bean.simple.IRdInvoiceLineItem;

import java.math.BigDecimal;

/**
 * What a page shows of one invoice line: SKU, description, quantity and the unit and extended
 * prices formatted in the invoice's currency.
 */
public class InvoiceLineItemPresentationBean {

  protected InvoicePresentationBean invoicePB;
  protected IInvoiceLineItem line;
  protected IRdInvoiceLineItem lineBean;

  public InvoiceLineItemPresentationBean(InvoicePresentationBean invoicePB, IInvoiceLineItem line) {
    this.invoicePB = invoicePB;
    this.line = line;
    // The line must not be null here, and the data bean it returns is what every getter below
    // relies on.
    this.lineBean = line.getRdInvoiceLineItem();
  }

  public IRdInvoiceLineItem getRdInvoiceLineItem() {
    return lineBean;
  }

  public Long getLineKey() {
    return lineBean.getInvoiceLineItemKey();
  }

  public Long getOrderLineKey() {
    return lineBean.getOrderLineKey();
  }

  public String getSKU() {
    // A null SKU gives "" so the page prints an empty cell instead of "null".
    return lineBean.getSKU() == null ? "" : lineBean.getSKU();
  }

  public String getDescription() {
    return lineBean.getDescription() == null ? "" : lineBean.getDescription();
  }

  public Long getQuantity() {
    return lineBean.getQuantity();
  }

  public BigDecimal getUnitPrice() {
    return lineBean.getUnitPrice();
  }

  public BigDecimal getExtendedPrice() {
    return lineBean.getExtendedPrice();
  }

  public String getFormattedUnitPrice() {
    return format(lineBean.getUnitPrice());
  }

  public String getFormattedExtendedPrice() {
    return format(lineBean.getExtendedPrice());
  }

  /**
   * A null price returns "" without calling the invoice bean. Any other value is formatted by
   * invoicePB.
   */
  protected String format(BigDecimal price) {
    if (price == null) {
      return "";
    }
    return invoicePB.formatPriceWithCurrency(price);
  }
}
