/*
 * Checks a partner user's invoice screens: a helper persists an invoice for a new customer
 * partner, the user logs in, and lambdas put in the harness's static PAGES map run in place of the
 * JSPs, calling InvoiceFactory and storing the result or the caught exception for the assertions.
 * One test follows the invoice tab's redirect to the workspace list and then downloads the
 * invoice. The other mails it through a local mail server, once with a recipient and once without.
 * Each test removes its page lambdas in a finally block, because the map is shared by every test.
 */
package com.selnolia.reference.apps.invoicing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.junit.Test;

import com.selnolia.api.apps.invoicing.ResultListParams;
import com.selnolia.api.dataservices.DataContext;
import com.selnolia.apps.commerce.CommerceTestData;
import com.selnolia.apps.invoicing.bizAPI.InvoiceFactory;
import com.selnolia.bean.simple.LightWeightInvoiceListBean;
import com.selnolia.bean.simple.InvoiceBean;
import com.selnolia.dcm.authentication.User;
import com.selnolia.reference.apps.invoicing.bean.InvoicePresentationBean;
import com.selnolia.reference.apps.mktMgr.MailServer;
import com.selnolia.test.WebHarness;
import com.selnolia.test.WebHarness.Call;

/**
 * A customer's invoices: the workspace's invoice tab (redirected to InvoiceWorkspaceDisplay) lists those
 * of the user's partner, and one is downloaded (ExportCart, InquiryListType 30 -> EmailDownloadInvoice).
 * The pages' scriptlets (the factory calls) run as the pages would.
 */
public class InvoiceJobTest {

  /**
   * Persists the invoice with access checks disabled on its data context, since no user is logged
   * in yet when the tests call it; generateKeys gives it the key later posted as ShoppingCartKey.
   */
  private static InvoiceBean invoice(Long partner, String number) throws Exception {
    DataContext dc = new DataContext();
    dc.disableAccessCheck();
    InvoiceBean inv = new InvoiceBean();
    inv.generateKeys();
    inv.setInvoiceNumber(number);
    inv.setInvoiceName("March");
    inv.setPartnerKey(partner);
    inv.setCurrencyCode("USD");
    inv.setDueDate(Timestamp.valueOf("2030-03-31 00:00:00"));
    inv.setTotalAmount(new BigDecimal("12.50"));
    inv.persist(dc);
    return inv;
  }

  @Test
  public void partnerListsAndDownloadsItsInvoices() throws Exception {
    WebHarness.start();
    Long partner = CommerceTestData.customer("Invoice Buyer");
    String buyer = CommerceTestData.user("invbuyer", partner, "Partner.User");
    InvoiceBean inv = invoice(partner, "INV-" + CommerceTestData.RUN);

    Map<String, Object> s = new HashMap<>();
    WebHarness.login(s, "enterpriseMgr", buyer, CommerceTestData.PASSWORD);
    // One-element array so the page lambdas can hand their result, or the exception they caught,
    // back to the test; each page run overwrites it.
    Object[] shown = new Object[1];
    WebHarness.PAGES.put("/jsp/invoicing/InvoiceWorkspace.jsp", c -> {
      try {
        shown[0] = ((InvoiceFactory) InvoiceFactory.getInvoiceFactory()).getInvoicesOwnedByPartner(User.getCurrentUser().getPartnerKey(), new ResultListParams());
      } catch (Exception e) {
        shown[0] = e;
      }
    });
    WebHarness.PAGES.put("/jsp/commerce/ExportCart.jsp", c -> {
      try {
        // The invoice key comes from the posted ShoppingCartKey parameter, and the invoice is
        // wrapped in the presentation bean the export page shows.
        shown[0] = new InvoicePresentationBean(((InvoiceFactory) InvoiceFactory.getInvoiceFactory()).getInvoice(Long.valueOf(c.params.get("ShoppingCartKey")[0])));
      } catch (Exception e) {
        shown[0] = e;
      }
    });
    try {
      Call c = WebHarness.post(s, "enterpriseMgr", "cmd", "WorkspaceDataDisplay", "_Tab", "InvoiceTab");
      assertEquals("/enterpriseMgr/dispatch?cmd=InvoiceWorkspaceDisplay", c.redirect);
      assertEquals("/jsp/invoicing/InvoiceWorkspace.jsp", WebHarness.get(s, "enterpriseMgr", "cmd", "InvoiceWorkspaceDisplay").forwardedTo);
      // A ClassCastException here means the page caught an exception and stored it instead of a
      // list.
      LightWeightInvoiceListBean list = (LightWeightInvoiceListBean) shown[0];
      assertEquals(1, list.getLightWeightInvoiceCount());
      assertEquals("INV-" + CommerceTestData.RUN, list.getLightWeightInvoiceBean(0).getInvoiceNumber());

      c = WebHarness.post(s, "enterpriseMgr", "cmd", "ExportCart", "InquiryListType", "30", "Operation", "Download",
          "ShoppingCartKey", "" + inv.getInvoiceKey());
      assertEquals("/jsp/commerce/ExportCart.jsp", c.forwardedTo);
      InvoicePresentationBean pb = (InvoicePresentationBean) shown[0];
      assertEquals("INV-" + CommerceTestData.RUN, pb.getInvoiceNumber());
      // The helper persisted the invoice without line items, so the count is zero.
      assertEquals(0, pb.getLineItemCount());
    } finally {
      // Removed even when an assertion fails, so later tests that dispatch to these JSPs are not
      // run through this test's lambdas.
      WebHarness.PAGES.remove("/jsp/invoicing/InvoiceWorkspace.jsp");
      WebHarness.PAGES.remove("/jsp/commerce/ExportCart.jsp");
    }
  }

  /**
   * ExportCart with Operation Email for invoices (InquiryListType 30): the page mails them through
   * InvoiceFactory.notifyByEmail (InvoiceEmails), with the notes; without a recipient the factory's
   * send-email-failed error comes back.
   */
  @Test
  public void partnerMailsAnInvoice() throws Exception {
    WebHarness.start();
    Long partner = CommerceTestData.customer("Invoice Mailer");
    String buyer = CommerceTestData.user("invmailer", partner, "Partner.User");
    InvoiceBean inv = invoice(partner, "INVM-" + CommerceTestData.RUN);
    Map<String, Object> s = new HashMap<>();
    WebHarness.login(s, "enterpriseMgr", buyer, CommerceTestData.PASSWORD);
    // Collects the messages of exceptions the page catches; only the post without a To address is
    // expected to add one.
    List<Object> errors = new ArrayList<>();
    // The recipient is passed only when To was posted and is null otherwise, which is the case
    // expected to fail with the send-email error.
    WebHarness.PAGES.put("/jsp/commerce/ExportCart.jsp", c -> {
      try {
        ((InvoiceFactory) InvoiceFactory.getInvoiceFactory()).notifyByEmail(new Vector<>(List.of(c.params.get("ShoppingCartKey")[0])),
            "EmailDownloadInvoice", "Invoices", null, c.params.containsKey("To") ? c.params.get("To")[0] : null, null, c.params.get("Notes")[0]);
      } catch (Exception e) {
        errors.add(e.getMessage());
      }
    });
    MailServer mail = new MailServer();
    try {
      WebHarness.post(s, "enterpriseMgr", "cmd", "ExportCart", "InquiryListType", "30", "Operation", "Email",
          "ShoppingCartKey", "" + inv.getInvoiceKey(), "To", "accounts@127.0.0.1", "Notes", "Invoice for March");
      WebHarness.post(s, "enterpriseMgr", "cmd", "ExportCart", "InquiryListType", "30", "Operation", "Email",
          "ShoppingCartKey", "" + inv.getInvoiceKey(), "Notes", "nobody");
      // Exactly one failure, from the second post, which has no To.
      assertEquals(List.of("Send email failed"), errors);
      assertEquals(1, mail.containing("accounts@127.0.0.1").size());
      assertTrue(mail.containing("accounts@127.0.0.1").get(0).contains("Invoice for March"));
    } finally {
      mail.stop();
      WebHarness.PAGES.remove("/jsp/commerce/ExportCart.jsp");
    }
  }
}
