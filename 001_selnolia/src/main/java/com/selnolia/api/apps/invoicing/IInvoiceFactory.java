package com.selnolia.api.apps.invoicing;

/**
 * Creates, finds and mails invoices.
 */
public interface IInvoiceFactory {
}
