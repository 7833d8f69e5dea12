package com.selnolia.reference.apps.invoicing;

import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import com.selnolia.api.apps.invoicing.ResultListParams;
import com.selnolia.api.dataservices.DataContext;
import com.selnolia.apps.commerce.CommerceTestData;
import com.selnolia.apps.invoicing.bizAPI.InvoiceFactory;
import com.selnolia.bean.simple.LightWeightInvoiceListBean;
import com.selnolia.bean.simple.InvoiceBean;
import com.selnolia.dcm.authentication.User;
import com.selnolia.reference.apps.invoicing.bean.InvoicePresentationBean;
import com.selnolia.test.WebHarness;
import com.selnolia.test.WebHarness.Call;

/**
 * A customer's invoices: the workspace's invoice tab (redirected to InvoiceWorkspaceDisplay) lists those
 * of the user's partner, and one is downloaded (ExportCart, InquiryListType 30 -> EmailDownloadInvoice).
 * The pages' scriptlets (the factory calls) run as the pages would.
 */
public class InvoiceJobTest {

  @Test
  public void partnerListsAndDownloadsItsInvoices() throws Exception {
    WebHarness.start();
    Long partner = CommerceTestData.customer("Invoice Buyer");
    String buyer = CommerceTestData.user("invbuyer", partner, "Partner.User");
    DataContext dc = new DataContext();
    dc.disableAccessCheck();
    InvoiceBean inv = new InvoiceBean();
    inv.generateKeys();
    inv.setInvoiceNumber("INV-" + CommerceTestData.RUN);
    inv.setInvoiceName("March");
    inv.setPartnerKey(partner);
    inv.setCurrencyCode("USD");
    inv.setDueDate(Timestamp.valueOf("2030-03-31 00:00:00"));
    inv.setTotalAmount(new BigDecimal("12.50"));
    inv.persist(dc);

    Map<String, Object> s = new HashMap<>();
    WebHarness.login(s, "enterpriseMgr", buyer, CommerceTestData.PASSWORD);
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
        shown[0] = new InvoicePresentationBean(((InvoiceFactory) InvoiceFactory.getInvoiceFactory()).getInvoice(Long.valueOf(c.params.get("ShoppingCartKey")[0])));
      } catch (Exception e) {
        shown[0] = e;
      }
    });
    try {
      Call c = WebHarness.post(s, "enterpriseMgr", "cmd", "WorkspaceDataDisplay", "_Tab", "InvoiceTab");
      assertEquals("/enterpriseMgr/dispatch?cmd=InvoiceWorkspaceDisplay", c.redirect);
      assertEquals("/jsp/invoicing/InvoiceWorkspace.jsp", WebHarness.get(s, "enterpriseMgr", "cmd", "InvoiceWorkspaceDisplay").forwardedTo);
      LightWeightInvoiceListBean list = (LightWeightInvoiceListBean) shown[0];
      assertEquals(1, list.getLightWeightInvoiceCount());
      assertEquals("INV-" + CommerceTestData.RUN, list.getLightWeightInvoiceBean(0).getInvoiceNumber());

      c = WebHarness.post(s, "enterpriseMgr", "cmd", "ExportCart", "InquiryListType", "30", "Operation", "Download",
          "ShoppingCartKey", "" + inv.getInvoiceKey());
      assertEquals("/jsp/commerce/ExportCart.jsp", c.forwardedTo);
      InvoicePresentationBean pb = (InvoicePresentationBean) shown[0];
      assertEquals("INV-" + CommerceTestData.RUN, pb.getInvoiceNumber());
      assertEquals(0, pb.getLineItemCount());
    } finally {
      WebHarness.PAGES.remove("/jsp/invoicing/InvoiceWorkspace.jsp");
      WebHarness.PAGES.remove("/jsp/commerce/ExportCart.jsp");
    }
  }
}
