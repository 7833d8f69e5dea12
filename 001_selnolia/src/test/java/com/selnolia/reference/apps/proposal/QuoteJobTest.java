/*
 * Builds a buyer and a cart for a new SKU with CommerceTestData, turns the cart's proposal row
 * into a quote, and drives it as admin through OrderPlaceForQuote, QuoteDisplay, OILDataDisplay
 * and ProposalPrint. quote() is the shared setup: it edits the proposal row directly with an
 * access-check-free DataContext and returns the cart key, which each test then posts. The admin
 * session map is filled before each test. The print test swaps in a temporary page handler that
 * renders the proposal XML to a PDF and then searches the PDF's compressed streams for the SKU and
 * key.
 */
package com.selnolia.reference.apps.proposal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.StringWriter;
import java.sql.Timestamp;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import com.selnolia.api.apps.proposal.IProposal;
import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.dataservices.DsQueryOperators;
import com.selnolia.api.dataservices.QueryHelper;
import com.selnolia.api.xml.XMLWriter;
import com.selnolia.apps.commerce.CommerceTestData;
import com.selnolia.apps.proposal.bizAPI.ProposalPrint2PDF;
import com.selnolia.bean.simple.LineItemBean;
import com.selnolia.bean.simple.OrderBean;
import com.selnolia.bean.simple.OrderInquiryListBean;
import com.selnolia.bean.simple.ProposalBean;
import com.selnolia.reference.apps.orderMgmt.oil.bean.OrderInquiryListPresentationBean;
import com.selnolia.reference.apps.orderMgmt.orders.bean.OrderPresentationBean;
import com.selnolia.test.WebHarness;
import com.selnolia.test.WebHarness.Call;

/** A customer's quote (a proposal of the quote type) placed as an order (OrderPlaceForQuote), unless it has expired. */
public class QuoteJobTest {

  /**
   * Each call builds a new DataContext with access checks off, used for the tests' direct bean
   * reads and writes.
   */
  static DataContext context() {
    DataContext dc = new DataContext();
    dc.disableAccessCheck();
    return dc;
  }

  /** A cart of the SKU made a quote (proposal of the quote type) that expires at the time given; gives its key. */
  static Long quote(Map<String, Object> session, String buyer, String sku, String expires) throws Exception {
    // A four-unit cart is created first; its key is also the key the proposal row is found by.
    Long key = Long.valueOf(CommerceTestData.cart(session, "enterpriseMgr", buyer, sku, "4"));
    ProposalBean quote = new ProposalBean();
    // The proposal row sharing the cart's key is loaded and changed in place. Timestamp.valueOf
    // needs the "yyyy-mm-dd hh:mm:ss" form and throws IllegalArgumentException otherwise.
    quote.restore(context(), QueryHelper.newWhereClause("ShoppingCartKey", DsQueryOperators.EQUALS, key));
    quote.setCartType(11L);
    quote.setProposalTypeCode(IProposal.QUOTE_TYPE);
    quote.setExpiryDate(Timestamp.valueOf(expires));
    quote.persist(context());
    return key;
  }

  /**
   * One session map per test instance, filled by logIn before each test.
   */
  final Map<String, Object> admin = new HashMap<>();

  @Before
  public void logIn() throws Exception {
    WebHarness.start();
    WebHarness.login(admin, "enterpriseMgr", "admin", "admin123");
  }

  @Test
  public void quoteIsPlacedAsAnOrderUntilItExpires() throws Exception {
    String sku = "QUO-" + CommerceTestData.RUN;
    String buyer = CommerceTestData.user("quobuyer", CommerceTestData.customer("Quote Buyer", sku, 15), "Partner.User");
    // An expiry in 2000 is already past, so placement should fail with CMGT_ORDERS_EXPIRED_QUOTE
    // in failedOrdersList, which is also shown if the assertion fails.
    Long expired = quote(admin, buyer, sku, "2000-01-01 00:00:00");
    Call c = WebHarness.post(admin, "enterpriseMgr", "cmd", "OrderPlaceForQuote", "ShoppingCartKey", "" + expired);
    assertTrue(String.valueOf(c.attrs.get("failedOrdersList")), String.valueOf(c.attrs.get("failedOrdersList")).contains("CMGT_ORDERS_EXPIRED_QUOTE"));

    // An expiry in 2099 is still ahead, so placement succeeds and the empty failed list prints as
    // "[]".
    Long key = quote(admin, buyer, sku, "2099-01-01 00:00:00");
    c = WebHarness.post(admin, "enterpriseMgr", "cmd", "OrderPlaceForQuote", "ShoppingCartKey", "" + key);
    assertEquals("/jsp/orderMgmt/OrderPlace.jsp", c.forwardedTo);
    assertEquals("[]", String.valueOf(c.attrs.get("failedOrdersList")));
    // The first presentation bean's order key is compared with the quote's cart key, and the
    // stored order's status with 40.
    Long order = ((OrderPresentationBean) ((List) c.attrs.get("orderPBeanList")).get(0)).getRdOrder().getShoppingCartKey();
    OrderBean placed = new OrderBean();
    placed.restore(context(), QueryHelper.newWhereClause("ShoppingCartKey", DsQueryOperators.EQUALS, order));
    assertEquals("the quote becomes the order", key, order);
    assertEquals("submitted", Long.valueOf(40), placed.getOrderStatus());
  }

  /**
   * A cart saved as a proposal (CreateNewListType 11) has an expiry date to come and is placed as an
   * order.
   */
  @Test
  public void proposalSavedFromACartIsPlaced() throws Exception {
    String sku = "QSV-" + CommerceTestData.RUN;
    String buyer = CommerceTestData.user("qsvbuyer", CommerceTestData.customer("Quote Saver", sku, 8), "Partner.User");
    String cart = CommerceTestData.cart(admin, "enterpriseMgr", buyer, sku, "4");
    // The cart's lines are loaded only to take the first line's key for SelectedLine.
    OrderInquiryListBean lines = new OrderInquiryListBean();
    lines.restore(context(), QueryHelper.newWhereClause("ShoppingCartKey", DsQueryOperators.EQUALS, Long.valueOf(cart)));
    String name = "Saved " + sku;
    // The proposal is looked up by this name afterwards, so the name includes the run-specific
    // SKU.
    WebHarness.post(admin, "enterpriseMgr", "cmd", "OILDataDisplay", "ShoppingCartKey", cart, "Operation", "CreateNewListType",
        "TargetInquiryListType", "11", "SubOperation", "Copy", "NewCartName", name,
        "SelectedLine", "" + ((LineItemBean) lines.getLineItemIterator().next()).getLineKey());
    ProposalBean proposal = new ProposalBean();
    proposal.restore(context(), QueryHelper.newWhereClause("Name", DsQueryOperators.EQUALS, name));
    // The expiry here is whatever the copy set; it must lie after the current time.
    assertTrue(proposal.getExpiryDate().after(new Timestamp(System.currentTimeMillis())));
    Long key = proposal.getShoppingCartKey();

    Call c = WebHarness.post(admin, "enterpriseMgr", "cmd", "OrderPlaceForQuote", "ShoppingCartKey", "" + key);
    assertEquals("[]", String.valueOf(c.attrs.get("failedOrdersList")));
    OrderBean placed = new OrderBean();
    placed.restore(context(), QueryHelper.newWhereClause("ShoppingCartKey", DsQueryOperators.EQUALS, key));
    assertEquals(Long.valueOf(40), placed.getOrderStatus());
  }

  @Test
  public void quoteShownThroughItsDisplayRedirect() throws Exception {
    String sku = "QUS-" + CommerceTestData.RUN;
    String buyer = CommerceTestData.user("qusbuyer", CommerceTestData.customer("Quote Viewer", sku, 15), "Partner.User");
    Long key = quote(admin, buyer, sku, "2099-01-01 00:00:00");
    // QuoteDisplay only redirects, so the test follows the redirect with a second GET.
    Call c = WebHarness.get(admin, "enterpriseMgr", "cmd", "QuoteDisplay", "ShoppingCartKey", "" + key);
    assertTrue(c.redirect, c.redirect.contains("cmd=QuoteDataDisplay"));
    c = WebHarness.get(admin, "enterpriseMgr", "cmd", "QuoteDataDisplay", "ShoppingCartKey", "" + key);
    assertEquals("/jsp/orderMgmt/OILDataDisplay.jsp", c.forwardedTo);
    // The inquiry list shown is expected to be the quote's own cart.
    assertEquals(key, ((OrderInquiryListPresentationBean) c.attrs.get("oilPBean")).getInquiryList().getDataBean().getShoppingCartKey());
  }

  /** A proposal printed by its print page (ProposalPrint): its XML through the shipped stylesheet into a PDF. */
  @Test
  public void proposalPrintsToPdf() throws Exception {
    String sku = "QPR-" + CommerceTestData.RUN;
    String buyer = CommerceTestData.user("qprbuyer", CommerceTestData.customer("Quote Printer", sku, 15), "Partner.User");
    Long key = quote(admin, buyer, sku, "2099-01-01 00:00:00");
    StringWriter xml = new StringWriter();
    ByteArrayOutputStream pdf = new ByteArrayOutputStream();
    // In place of the print JSP, the proposal for the posted key is written as XML into xml, then
    // converted with the stylesheet under src/main/webapp into pdf. The stylesheet path is
    // resolved against the working directory.
    WebHarness.PAGES.put("/jsp/proposal/ProposalPrint.jsp", c -> {
      try {
        ProposalBean proposal = new ProposalBean();
        proposal.restore(new DataContext(), QueryHelper.newWhereClause("ShoppingCartKey", DsQueryOperators.EQUALS, Long.valueOf(c.params.get("ShoppingCartKey")[0])));
        XMLWriter writer = new XMLWriter(xml);
        proposal.printXML(writer);
        writer.flush();
        new ProposalPrint2PDF().generateOutput(pdf, key, xml.toString(), new java.io.File("src/main/webapp/WEB-INF/xsl/ProposalToFO.xsl").getAbsolutePath());
      } catch (Exception e) {
        throw new IllegalStateException(e);
      }
    });
    // The finally block unregisters the handler even if the GET fails.
    try {
      WebHarness.get(admin, "enterpriseMgr", "cmd", "ProposalPrint", "ShoppingCartKey", "" + key);
    } finally {
      WebHarness.PAGES.remove("/jsp/proposal/ProposalPrint.jsp");
    }
    // ISO-8859-1 maps each byte to one char, so positions in raw are byte offsets into
    // pdf.toByteArray().
    String raw = pdf.toString("ISO-8859-1");
    assertTrue(raw.startsWith("%PDF"));
    StringBuilder text = new StringBuilder();
    // For each /FlateDecode marker, data starts just after the newline that follows the next
    // "stream". ByteArrayInputStream caps the length at the bytes remaining, and the inflater
    // stops reading at the end of that deflate stream.
    for (int at = raw.indexOf("/FlateDecode"); at >= 0; at = raw.indexOf("/FlateDecode", at + 1)) {
      int data = raw.indexOf('\n', raw.indexOf("stream", at)) + 1;
      text.append(new String(new java.util.zip.InflaterInputStream(new java.io.ByteArrayInputStream(pdf.toByteArray(), data, raw.length())).readAllBytes(), "ISO-8859-1"));
    }
    // The decompressed page text must hold both the SKU and the quote's key.
    assertTrue(text.toString(), text.toString().contains(sku) && text.toString().contains("" + key));
  }
}
