/*
 * Works the enterprise cart screens as the administrator on behalf of a buyer made once before the
 * tests. The buyer's customer prices SKU A at 100 and B at 25. Most tests build a cart with
 * CommerceTestData.cart, open or change it through the OILDataDisplay command, and read the
 * OrderInquiryListPresentationBean the page is given. cart() asserts the page, and line() gives
 * the line keys used to name quantity and selection fields. Other tests make their own customer
 * for other prices, point a price list at a local distributor server for remote prices, or mail a
 * cart to the mail server that runs for the class. The harness must be started first and the mail
 * server stopped after the last test.
 */
package com.selnolia.reference.apps.commerce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.selnolia.api.apps.commerce.InquiryListAddSKUInfo;
import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.dataservices.DsQueryOperators;
import com.selnolia.api.dataservices.QueryHelper;
import com.selnolia.apps.commerce.CommerceTestData;
import com.selnolia.bean.simple.InventoryCollectionBean;
import com.selnolia.bean.simple.OrderBean;
import com.selnolia.bean.simple.OrderInquiryListBean;
import com.selnolia.bean.simple.PriceListOnlyBean;
import com.selnolia.bean.simple.UserPriceListBean;
import com.selnolia.reference.apps.profileMgr.ProfileMgrWeb;
import com.selnolia.reference.apps.mktMgr.MailServer;
import com.selnolia.reference.apps.commerce.bean.LineItemPresentationBean;
import com.selnolia.reference.apps.orderMgmt.oil.bean.OrderInquiryListPresentationBean;
import com.selnolia.reference.apps.orderMgmt.orders.bean.OrderPresentationBean;
import com.selnolia.test.WebHarness;
import com.selnolia.test.WebHarness.Call;
import com.sun.net.httpserver.HttpServer;

import distributor.DistributorServer;

/**
 * The shopping cart as an enterprise user keeps it for a customer: the workspace of carts (and its
 * tabs of the other lists: wish lists, templates ...), a new cart, lines added, changed, removed and priced from the customer's price list, and the cart
 * downloaded and mailed (ExportCart).
 */
public class CartJobTest {

  /**
   * Both SKUs carry the run mark. The customer made before the tests prices them, A at 100 and B
   * at 25, which is what makes the 275.00 subtotal below.
   */
  static final String A = "CART-A-" + CommerceTestData.RUN;
  static final String B = "CART-B-" + CommerceTestData.RUN;
  static String buyer;
  static MailServer mail;
  /**
   * Administrator session shared by every test; filled in data() before any test runs.
   */
  static Map<String, Object> admin = new HashMap<>();

  @BeforeClass
  public static void data() throws Exception {
    // Starts the web harness before any login or post in this class.
    WebHarness.start();
    // The customer takes SKU and price pairs. The user made for it is the buyer every cart in the
    // shared tests is for.
    buyer = CommerceTestData.user("cartbuyer", CommerceTestData.customer("Cart Buyer", A, 100, B, 25), "Partner.User");
    WebHarness.login(admin, "enterpriseMgr", "admin", "admin123");
    // Started once for the class and stopped in stop(). The mail test counts the messages it
    // received.
    mail = new MailServer();
  }

  @AfterClass
  public static void stop() throws Exception {
    mail.stop();
  }

  /**
   * Fails unless the reply forwarded to the list page, then hands back that page's presentation
   * bean.
   */
  static OrderInquiryListPresentationBean cart(Call c) {
    assertEquals("/jsp/orderMgmt/OILDataDisplay.jsp", c.forwardedTo);
    return (OrderInquiryListPresentationBean) c.attrs.get("oilPBean");
  }

  /**
   * Returns the line key of the i-th major product line. The key is the suffix of the Quantity
   * field and the value of SelectedLine in later posts.
   */
  static Long line(OrderInquiryListPresentationBean cart, int i) {
    return ((LineItemPresentationBean) cart.getMajorProductLineItems().get(i)).getInquiryListLineItem().getDataBean().getLineKey();
  }

  @Test
  public void workspaceMakesCartsForCustomers() throws Exception {
    // With no tab chosen, the workspace redirects to the active cart list.
    assertEquals("/enterpriseMgr/dispatch?cmd=WorkspaceActiveOILListRequest",
        WebHarness.get(admin, "enterpriseMgr", "cmd", "WorkspaceDataDisplay").redirect);
    Call c = WebHarness.post(admin, "enterpriseMgr", "cmd", "WorkspaceActiveOILListRequest", "Operation", "NewCartAndView",
        "Name", "Cart job", "TargetUser", buyer);
    assertTrue(c.redirect, c.redirect.startsWith("/enterpriseMgr/dispatch?cmd=OILDataDisplay&ShoppingCartKey="));
    // Takes everything after the '=' that follows the first "Key". For "...ShoppingCartKey=512"
    // this is "512", and any later parameters would be included too.
    String key = c.redirect.substring(c.redirect.indexOf('=', c.redirect.indexOf("Key")) + 1);
    c = WebHarness.get(admin, "enterpriseMgr", "cmd", "WorkspaceActiveOILListRequest");
    // Only checks that the key's digits appear in the list's string form.
    assertTrue("the new cart is listed", String.valueOf(c.attrs.get("workspaceLists")).contains(key));
    // For an unknown target user the harness throws, and the message must name that user.
    // Returning normally fails the test.
    try {
      WebHarness.post(admin, "enterpriseMgr", "cmd", "WorkspaceActiveOILListRequest", "Operation", "NewCartAndView",
          "Name", "Nobody's", "TargetUser", "nobody-" + CommerceTestData.RUN);
      fail("a cart for an unknown user");
    } catch (Exception e) {
      assertTrue(String.valueOf(e), String.valueOf(e).contains("Invalid target user for list: nobody-" + CommerceTestData.RUN));
    }
  }

  /** The keys of the lists a workspace page shows. */
  static List<Object> listed(Call c) throws Exception {
    // Reaches the rows through reflection, calling getIterator on the list and getShoppingCartKey
    // on each row. The keys are kept as returned, so callers compare them with Long keys.
    List<Object> keys = new java.util.ArrayList<>();
    Object lists = c.attrs.get("workspaceLists");
    for (java.util.Iterator it = (java.util.Iterator) lists.getClass().getMethod("getIterator").invoke(lists); it.hasNext();) {
      Object row = it.next();
      keys.add(row.getClass().getMethod("getShoppingCartKey").invoke(row));
    }
    return keys;
  }

  /**
   * Each workspace tab goes to its own page; a wish list or template made there is of its list
   * type (130, 140) and listed on its tab only.
   */
  @Test
  public void workspaceTabsMakeAndListTheirOwnLists() throws Exception {
    // Each row gives the tab name, the command it redirects to, the operation that makes a list
    // there, and the cart type the new list must have.
    String[][] tabs = {{"Wishlist", "WorkspaceWishListRequest", "NewWishListAndView", "130"},
        {"Template", "WorkspaceTemplateRequest", "NewTemplateAndView", "140"}};
    for (String[] t : tabs) {
      assertEquals("/enterpriseMgr/dispatch?cmd=" + t[1], WebHarness.get(admin, "enterpriseMgr", "cmd", "WorkspaceDataDisplay", "_Tab", t[0]).redirect);
      Call c = WebHarness.post(admin, "enterpriseMgr", "cmd", t[1], "Operation", t[2], "ListName", t[0] + " job", "ListTargetUser", buyer);
      // Takes everything after ShoppingCartKey=, so this relies on the key being the last
      // parameter of the redirect.
      Long key = Long.valueOf(c.redirect.substring(c.redirect.indexOf("ShoppingCartKey=") + "ShoppingCartKey=".length()));
      OrderInquiryListBean list = new OrderInquiryListBean();
      DataContext dc = new DataContext();
      // Access checks are turned off so the row can be read directly, whoever owns it.
      dc.disableAccessCheck();
      list.restore(dc, QueryHelper.newWhereClause("ShoppingCartKey", DsQueryOperators.EQUALS, key));
      assertEquals(Long.valueOf(t[3]), list.getCartType());
      // the new list is shown where it was made
      String shown = c.redirect.substring(c.redirect.indexOf("cmd=") + 4, c.redirect.indexOf('&'));
      assertEquals("/jsp/orderMgmt/OILDataDisplay.jsp", WebHarness.get(admin, "enterpriseMgr", "cmd", shown, "ShoppingCartKey", key.toString()).forwardedTo);
      c = WebHarness.get(admin, "enterpriseMgr", "cmd", t[1]);
      assertEquals("/jsp/commerce/WorkspaceLists.jsp", c.forwardedTo);
      assertTrue(t[0], listed(c).contains(key));
      // A wish list or template must not show up among the active carts.
      assertFalse("not a cart", listed(WebHarness.get(admin, "enterpriseMgr", "cmd", "WorkspaceActiveOILListRequest")).contains(key));
    }
    // These tabs only show their page. Each must redirect to its command, and that command must
    // forward to the listed page.
    for (String[] t : new String[][] {{"Registries", "WorkspaceRegistriesRequest", "/jsp/commerce/WorkspaceLists.jsp"},
        {"Proposal", "ProposalWorkspaceDisplay", "/jsp/commerce/WorkspaceLists.jsp"},
        {"Leads", "OpportunityWorkspaceDisplayData", "/jsp/leadMgmt/LeadListBody.jsp"}}) {
      assertEquals("/enterpriseMgr/dispatch?cmd=" + t[1], WebHarness.get(admin, "enterpriseMgr", "cmd", "WorkspaceDataDisplay", "_Tab", t[0]).redirect);
      assertEquals(t[2], WebHarness.get(admin, "enterpriseMgr", "cmd", t[1]).forwardedTo);
    }
  }

  @Test
  public void linesAreAddedChangedRemovedAndPriced() throws Exception {
    // The cart is filled with SKU and quantity pairs. The unknown SKU makes no line, which leaves
    // 2 lines and a subtotal of 2×100 + 3×25 = 275.00.
    String key = CommerceTestData.cart(admin, "enterpriseMgr", buyer, A, "2", B, "3", "NO-SUCH-" + CommerceTestData.RUN, "1");
    OrderInquiryListPresentationBean cart = cart(WebHarness.get(admin, "enterpriseMgr", "cmd", "OILDataDisplay", "ShoppingCartKey", key));
    assertEquals(2, cart.getMajorProductLineItems().size());
    assertEquals(new BigDecimal("275.00"), cart.getSubtotal());

    // An unknown SKU added later is reported in the page's AddSKU errors, not added as a line.
    Call c = WebHarness.post(admin, "enterpriseMgr", "cmd", "OILDataDisplay", "ShoppingCartKey", key, "Operation", "AddLines",
        "AddSKU", "NO-SUCH-" + CommerceTestData.RUN);
    List bad = cart(c).getAddSKUErrors();
    assertEquals(1, bad.size());
    assertTrue(((InquiryListAddSKUInfo) bad.get(0)).getErrorMessage().contains("is not in the catalog"));

    cart = cart(WebHarness.post(admin, "enterpriseMgr", "cmd", "OILDataDisplay", "ShoppingCartKey", key, "Operation", "ChangeQuantities",
        "Quantity" + line(cart, 0), "5", "Quantity" + line(cart, 1), "many"));
    assertEquals("a quantity that is no number is kept", new BigDecimal("575.00"), cart.getSubtotal());

    cart = cart(WebHarness.post(admin, "enterpriseMgr", "cmd", "OILDataDisplay", "ShoppingCartKey", key, "Operation", "DeleteLines",
        "SelectedLine", "" + line(cart, 1)));
    assertEquals(1, cart.getMajorProductLineItems().size());
    assertEquals("$500.00", cart.getFormattedTotal());
  }

  /** A line's total is its list price times its quantity, exact to the cent: 2.10 times 3 is 6.30. */
  @Test
  public void lineTotalIsExactInCents() throws Exception {
    String sku = "CART-C-" + CommerceTestData.RUN;
    // A customer of its own prices one SKU at "2.10", so the cents check does not depend on the
    // shared buyer's prices.
    String login = CommerceTestData.user("centsbuyer", CommerceTestData.customer("Cents Cart Buyer", sku, "2.10"), "Partner.User");
    String key = CommerceTestData.cart(admin, "enterpriseMgr", login, sku, "3");
    LineItemPresentationBean line = (LineItemPresentationBean) cart(WebHarness.get(admin, "enterpriseMgr", "cmd", "OILDataDisplay",
        "ShoppingCartKey", key)).getMajorProductLineItems().get(0);
    assertEquals(new BigDecimal("2.10"), line.getListPrice());
    assertEquals(new BigDecimal("6.30"), line.getTotalAmount());
  }

  /** Places the cart; gives the order's integration status (Y: the receiving system took it). */
  static String placed(String cartKey) throws Exception {
    // Places the cart as the administrator. An empty failed-order list is required before the
    // order is read back.
    Call c = WebHarness.post(admin, "enterpriseMgr", "cmd", "OrderPlace", "ShoppingCartKey", cartKey);
    assertEquals("[]", String.valueOf(c.attrs.get("failedOrdersList")));
    OrderBean order = new OrderBean();
    DataContext dc = new DataContext();
    dc.disableAccessCheck();
    // Finds the order by the cart key of the first placed order's presentation bean.
    order.restore(dc, QueryHelper.newWhereClause("ShoppingCartKey", DsQueryOperators.EQUALS,
        ((OrderPresentationBean) ((List) c.attrs.get("orderPBeanList")).get(0)).getRdOrder().getShoppingCartKey()));
    return order.getIntegrationStatus();
  }

  @Test
  public void remoteSupplierLinesArePricedByTheDistributor() throws Exception {
    // Only the listed SKU is written to the distributor's price file. The unlisted one is left out
    // to get the not-found status.
    String listed = "CART-R-" + CommerceTestData.RUN, unlisted = "CART-U-" + CommerceTestData.RUN;
    File prices = new File("target", "distributor-" + CommerceTestData.RUN + ".csv");
    // One CSV row: the SKU, a price of 12.50, and 7. The orders below show the 7 as the quantity
    // on hand: 7 units are taken and 8 are not.
    Files.write(prices.toPath(), (listed + ",12.50,7\n").getBytes());
    // Port 0 lets the system choose a free port, which is read back from the server's address for
    // the message URL.
    HttpServer distributor = DistributorServer.start(0, prices);
    try {
      // the distributor's message URL on its profile, its prices remote (the profile's commerce tab)
      ProfileMgrWeb web = new ProfileMgrWeb();
      Long disti = web.createPartner("CartDisti" + CommerceTestData.RUN, null);
      web.savePartner("MessageURL", "http://127.0.0.1:" + distributor.getAddress().getPort() + "/pa");
      web.post("cmd", "PartnerProfileDisplay", "FrameSection", "Data", "_TabToCache", "Commerce", "_SavePage", "true",
          "_CacheIndex", "1", "RemotePrices", "on");
      // the customer's price list is the distributor's
      Long customer = CommerceTestData.customer("Remote Buyer", listed, 100, unlisted, 50);
      DataContext dc = new DataContext();
      dc.disableAccessCheck();
      UserPriceListBean assigned = new UserPriceListBean();
      assigned.restore(dc, QueryHelper.newWhereClause("PartnerKey", DsQueryOperators.EQUALS, customer));
      PriceListOnlyBean list = new PriceListOnlyBean();
      // The price list assigned to the customer is re-pointed at the distributor partner, so its
      // lines are priced remotely.
      list.restore(dc, QueryHelper.newWhereClause("PriceListKey", DsQueryOperators.EQUALS, assigned.getPriceListKey()));
      list.setSupplierKey(disti);
      list.persist(dc);

      String login = CommerceTestData.user("remotebuyer", customer, "Partner.User");
      String key = CommerceTestData.cart(admin, "enterpriseMgr", login, listed, "2", unlisted, "1");
      OrderInquiryListPresentationBean cart = cart(WebHarness.get(admin, "enterpriseMgr", "cmd", "OILDataDisplay", "ShoppingCartKey", key));
      LineItemPresentationBean priced = (LineItemPresentationBean) cart.getMajorProductLineItems().get(0);
      // The listed SKU takes the distributor's 12.50 instead of the customer's 100, with no status
      // message.
      assertEquals(new BigDecimal("12.50"), priced.getListPrice());
      assertEquals(null, priced.getStatusMessage());
      LineItemPresentationBean notFound = (LineItemPresentationBean) cart.getMajorProductLineItems().get(1);
      assertEquals(Long.valueOf(DistributorServer.NOT_FOUND), notFound.getDataBean().getCartLinePricingStatusCode());
      assertEquals("The distributor does not know the SKU", notFound.getStatusMessage());

      // an order of the distributor's lines goes to the distributor with its login (its row of CMGT_INVENTORY_COLLECTION,
      // which no screen makes), and the distributor takes it only when it has each line's SKU on hand
      InventoryCollectionBean distiLogin = new InventoryCollectionBean();
      distiLogin.setPartnerKey(disti);
      distiLogin.persist(dc);
      // This cart still holds the unlisted SKU, so the order is not taken (N).
      assertEquals("N", placed(key));
      // Seven of the listed SKU, all that the distributor has on hand: taken (Y). Eight is one
      // more than it has: not taken (N).
      assertEquals("Y", placed(CommerceTestData.cart(admin, "enterpriseMgr", login, listed, "7")));
      assertEquals("N", placed(CommerceTestData.cart(admin, "enterpriseMgr", login, listed, "8")));
    } finally {
      // Stops the distributor server even when an assertion above fails, so its port is freed.
      distributor.stop(0);
    }
  }

  @Test
  public void cartIsDownloadedAndMailed() throws Exception {
    String key = CommerceTestData.cart(admin, "enterpriseMgr", buyer, A, "1");
    // List type 100 with Download forwards to the download page with the one cart asked for.
    Call c = WebHarness.post(admin, "enterpriseMgr", "cmd", "ExportCart", "InquiryListType", "100", "Operation", "Download",
        "ShoppingCartKey", key, "EmailDownloadMessageType", "EmailDownloadCart");
    assertEquals("/jsp/commerce/EmailDownloadCart.jsp", c.forwardedTo);
    assertEquals(1, ((List) c.attrs.get("listOfCarts")).size());

    // The To address carries the run mark, so only this run's message is counted below.
    c = WebHarness.post(admin, "enterpriseMgr", "cmd", "ExportCart", "InquiryListType", "100", "Operation", "Email",
        "ShoppingCartKey", key, "EmailDownloadMessageType", "EmailDownloadCart", "From", "admin@127.0.0.1",
        "To", "cart-" + CommerceTestData.RUN + "@127.0.0.1", "Notes", "as asked");
    assertEquals(null, c.attrs.get("EMAIL_ERROR"));
    // The mail server must have received exactly one message for this run's address.
    assertEquals(1, mail.containing("cart-" + CommerceTestData.RUN + "@127.0.0.1").size());
  }
}
