package com.selnolia.apps.invoicing.bizAPI;

import com.selnolia.api.apps.invoicing.IInvoice;
import com.selnolia.api.apps.invoicing.InvoiceException;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.reference.apps.commerce.OutOfBandMailHelper;
import com.selnolia.reference.apps.invoicing.bean.InvoicePresentationBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

/**
 * Mails invoices: the page of a message type rendered with the invoices' presentation beans.
 */
public class InvoiceEmails {

  private InvoiceEmails() {
  }

  /**
   * Mails the invoices.
   *
   * @param invoiceKeys keys of the invoices (Long or String)
   * @param messageType the message type whose page forms the mail; it reads the request
   *        attributes "listOfInvoices" (InvoicePresentationBean objects) and "memo"
   * @param memo a note added to the mail; may be null
   */
  public static void notifyByEmail(Vector invoiceKeys, String messageType, String subject, String from,
      String to, String cc, String memo) throws ICCException {
    if (invoiceKeys == null || invoiceKeys.isEmpty()) {
      throw new InvoiceException("No invoice to mail");
    }
    InvoiceFactory factory = (InvoiceFactory) OMWrapper.getObject(InvoiceFactory.class);
    ArrayList invoices = new ArrayList();
    for (int i = 0; i < invoiceKeys.size(); i++) {
      Object k = invoiceKeys.get(i);
      Long key = (k instanceof Long) ? (Long) k : Long.valueOf(String.valueOf(k).trim());
      IInvoice invoice = factory.getInvoice(key);
      invoices.add(OMWrapper.getObject(InvoicePresentationBean.class, invoice));
    }
    HashMap attributes = new HashMap();
    attributes.put("listOfInvoices", invoices);
    if (memo != null) {
      attributes.put("memo", memo);
    }
    OutOfBandMailHelper.sendMail(from, to, cc, subject, messageType, attributes);
  }
}
