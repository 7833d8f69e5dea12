package com.selnolia.api.apps.invoicing;

/**
 * What a page shows of an invoice.
 */
public interface IInvoicePresentation {
}
