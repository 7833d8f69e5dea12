/*
 * Tests the fulfilment system's order list and order detail pages against a local HTTP server that
 * answers as that system. fulfilmentSystem starts the server on a free port and points the URL
 * preference at it. For each form post it records the API name and data in posted. It then replies
 * with the bean stored under that name in replies, printed as XML, or with an Errors document.
 * Tests that start the server fill replies before the page call that needs them and stop the
 * server in finally. Every test restores the preferences store it captured at its start.
 */
package com.selnolia.reference.apps.orderMgmt.orders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.OutputStream;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import com.selnolia.api.apps.appUtils.OFUtil;
import com.selnolia.api.dataservices.IData;
import com.selnolia.api.resourceLocator.ResourceLocator;
import com.selnolia.api.xml.XMLWriter;
import com.selnolia.apps.commerce.CommerceTestData;
import com.selnolia.apps.orderMgmt.orders.bizAPI.Order;
import com.selnolia.bean.simple.IRdLightWeightOrders;
import com.selnolia.bean.simple.LightWeightOILHeaderBean;
import com.selnolia.bean.simple.LightWeightOrdersBean;
import com.selnolia.bean.simple.LightWeightOrdersListBean;
import com.selnolia.bean.simple.OILHeaderBean;
import com.selnolia.bean.simple.OrderLineItemBean;
import com.selnolia.bean.simple.OrderOFDataBean;
import com.selnolia.bean.simple.OrderOLPDataBean;
import com.selnolia.reference.apps.commerce.bean.DataListPresentation;
import com.selnolia.reference.apps.orderMgmt.orders.bean.OrderPresentationBean;
import com.selnolia.reference.apps.orderMgmt.orders.controller.OFOrderMgmtWorkspaceController;
import com.selnolia.test.WebHarness;
import com.selnolia.test.WebHarness.Call;
import com.sun.net.httpserver.HttpServer;

/**
 * The order screens of the outside fulfilment system (OF): its order list (OFOrdersWorkspaceDisplay,
 * API getOrderList) and an order's details (OFOrderDataDisplay, API getSalesOrderDetails), posted as
 * forms to SterlingFulfillment.HTTP.URL. The test plays that system: it answers each API with the
 * bean the test gives, or with an Errors reply.
 */
public class OFOrderJobTest {

  /** The APIs posted (InteropApiName) and their InteropApiData. */
  final List<String[]> posted = new ArrayList<>();
  /**
   * Reply beans keyed by InteropApiName; a name with no entry gets the Errors reply, which is how
   * the first test makes the list call fail. JUnit 4 creates a new test instance per test method,
   * so posted and replies start empty in each test.
   */
  final Map<String, IData> replies = new HashMap<>();

  HttpServer fulfilmentSystem() throws Exception {
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    // The context path "/" matches every request path, including the /interop path written into
    // the preference.
    server.createContext("/", x -> {
      Map<String, String> form = new HashMap<>();
      // The body is read as URL-encoded form data: pairs split on '&', each split once on '=' so
      // an '=' inside a value stays in the value, then both sides decoded as UTF-8.
      for (String pair : new String(x.getRequestBody().readAllBytes(), StandardCharsets.US_ASCII).split("&")) {
        String[] nv = pair.split("=", 2);
        form.put(URLDecoder.decode(nv[0], StandardCharsets.UTF_8), URLDecoder.decode(nv[1], StandardCharsets.UTF_8));
      }
      posted.add(new String[] {form.get("InteropApiName"), form.get("InteropApiData")});
      StringWriter xml = new StringWriter();
      IData reply = replies.get(form.get("InteropApiName"));
      // The first test expects the application to report this ErrorCode and ErrorDescription,
      // joined by a space, in the exception the page call throws.
      if (reply == null) {
        xml.write("<Errors><Error ErrorCode=\"YFS10001\" ErrorDescription=\"Service unavailable\"/></Errors>");
      } else {
        try {
          XMLWriter writer = new XMLWriter(xml);
          reply.printXML(writer);
          writer.flush();
        } catch (Exception e) {
          // HttpHandler.handle may only throw IOException, so checked errors from printing the
          // reply XML are wrapped in one.
          throw new java.io.IOException(e);
        }
      }
      byte[] bytes = xml.toString().getBytes(StandardCharsets.UTF_8);
      // Status 200 is sent for the Errors reply too, so the application must find the failure in
      // the body. The length comes from the UTF-8 bytes, not the string, so multi-byte characters
      // are counted correctly.
      x.sendResponseHeaders(200, bytes.length);
      try (OutputStream out = x.getResponseBody()) {
        out.write(bytes);
      }
    });
    server.start();
    WebHarness.usePreferences("<SterlingFulfillment><HTTP><URL>http://127.0.0.1:" + server.getAddress().getPort()
        + "/interop</URL></HTTP></SterlingFulfillment>");
    return server;
  }

  @Test
  public void ordersOfTheFulfilmentSystemAreListedAndShown() throws Exception {
    WebHarness.start();
    // Captured before fulfilmentSystem changes the preferences, so the finally block can put the
    // store back for later tests.
    String store = System.getProperty(ResourceLocator.STORE_PROPERTY);
    Map<String, Object> admin = new HashMap<>();
    WebHarness.login(admin, "enterpriseMgr", "admin", "admin123");
    String sku = "OFO-" + CommerceTestData.RUN;
    CommerceTestData.customer("Fulfilled Buyer", sku, 12);
    HttpServer server = fulfilmentSystem();
    try {
      try {
        // No reply is registered yet, so getOrderList gets the Errors document and the page call
        // is expected to throw.
        WebHarness.get(admin, "enterpriseMgr", "cmd", "OFOrdersWorkspaceDisplay", "ShowAll", "true");
        fail("the system's error is the page's");
      } catch (Exception e) {
        assertTrue(e.toString(), e.toString().contains(OFOrderMgmtWorkspaceController.OF_ORDER_LIST_ERROR) && e.toString().contains("YFS10001 Service unavailable"));
      }
      // Index 0 is the failed list call, so the search made by the next page call is recorded at
      // index 1.
      assertEquals("getOrderList", posted.get(0)[0]);

      LightWeightOrdersListBean list = new LightWeightOrdersListBean();
      for (String number : new String[] {"OF-1-" + CommerceTestData.RUN, "OF-2-" + CommerceTestData.RUN}) {
        LightWeightOrdersBean order = new LightWeightOrdersBean();
        order.setOrderNumber(number);
        order.setOFOrderStatusString("Shipped");
        // Only OF-2 is marked partial, which is why the list below shows it as Partially Shipped
        // while OF-1 stays Shipped.
        order.setIsPartialStatus(number.startsWith("OF-2"));
        order.setRouteNotes("elsewhere");
        order.setCurrencyCode("USD");
        order.addLightWeightOILHeader(new LightWeightOILHeaderBean());
        list.addLightWeightOrders(order);
      }
      replies.put(OFUtil.OF_ORDERLIST_API, list);
      Call c = WebHarness.get(admin, "enterpriseMgr", "cmd", "OFOrdersWorkspaceDisplay", "CommerceQuery_SearchField", "CommerceQuery_SKU",
          "CommerceQuery_SearchFieldValue", sku);
      assertEquals("/jsp/orderMgmt/OrdersWorkspace.jsp", c.forwardedTo);
      // The SKU searched for must reach the fulfilment system inside the InteropApiData of the
      // second getOrderList post.
      assertTrue("searched by product", posted.get(1)[1].contains(sku));
      List<String> shown = new ArrayList<>();
      for (Iterator it = ((DataListPresentation) c.attrs.get("workspaceLists")).getIterator(); it.hasNext(); ) {
        IRdLightWeightOrders o = (IRdLightWeightOrders) it.next();
        shown.add(o.getOrderNumber() + " " + o.getOFOrderStatusString());
      }
      // Rows are expected in the order the reply listed them, with the status taken from
      // OFOrderStatusString and reworded only for the partial order.
      assertEquals(List.of("OF-1-" + CommerceTestData.RUN + " Shipped", "OF-2-" + CommerceTestData.RUN + " Partially Shipped"), shown);

      OrderOFDataBean detail = new OrderOFDataBean();
      detail.setOrderNumber("OF-1-" + CommerceTestData.RUN);
      detail.setContactName("admin");
      detail.setCurrencyCode("USD");
      detail.setCustomerTypeCode(1L);
      detail.addOILHeader(new OILHeaderBean());
      OrderLineItemBean line = new OrderLineItemBean();
      line.setSKU(sku);
      line.setQuantity(3L);
      // The fulfilment system's line key is a string here; the assertion below expects it as the
      // line's numeric LineKey, 7.
      line.setOFOrderLineKey("7");
      detail.addLineItem(line);
      OrderOLPDataBean discount = new OrderOLPDataBean();
      discount.setOLPName("Spring sale");
      discount.setOLPAmount(new BigDecimal("5"));
      detail.addOrderOLPData(discount);
      replies.put("getSalesOrderDetails", detail);
      c = WebHarness.get(admin, "enterpriseMgr", "cmd", "OFOrderDataDisplay", "OrderNumber", "OF-1-" + CommerceTestData.RUN);
      assertEquals("/jsp/orderMgmt/OrderDataDisplay.jsp", c.forwardedTo);
      OrderPresentationBean shownOrder = (OrderPresentationBean) c.attrs.get("orderPBean");
      assertEquals("OF-1-" + CommerceTestData.RUN, shownOrder.getRdOrder().getOrderNumber());
      // The contact name admin is expected to become OwnedBy 1 on the order shown.
      assertEquals("placed by the administrator", Long.valueOf(1), shownOrder.getRdOrder().getOwnedBy());
      Order order = (Order) shownOrder.getInquiryList();
      assertEquals("the line keyed by its OF line", Long.valueOf(7), ((OrderLineItemBean) ((OrderOFDataBean) order.getDataBean()).getLineItemIterator().next()).getLineKey());
      // stripTrailingZeros lets the check ignore scale, because BigDecimal.equals treats 5 and
      // 5.00 as different.
      assertEquals(new BigDecimal("5"), order.getCartTotalDiscount().stripTrailingZeros());
      assertEquals(1, order.getDiscountVector().size());
    } finally {
      server.stop(0);
      WebHarness.setPreferencesStore(store);
    }
  }

  /** An order of the system's list without route notes (no storefront given) is listed like the others. */
  @Test
  public void orderWithoutRouteNotesIsListed() throws Exception {
    WebHarness.start();
    String store = System.getProperty(ResourceLocator.STORE_PROPERTY);
    Map<String, Object> admin = new HashMap<>();
    WebHarness.login(admin, "enterpriseMgr", "admin", "admin123");
    HttpServer server = fulfilmentSystem();
    try {
      LightWeightOrdersListBean list = new LightWeightOrdersListBean();
      // Unlike the first test, setRouteNotes is never called, so this order reaches the list with
      // no route notes.
      LightWeightOrdersBean order = new LightWeightOrdersBean();
      order.setOrderNumber("OF-N-" + CommerceTestData.RUN);
      order.setOFOrderStatusString("Shipped");
      order.setIsPartialStatus(false);
      order.setCurrencyCode("USD");
      order.addLightWeightOILHeader(new LightWeightOILHeaderBean());
      list.addLightWeightOrders(order);
      replies.put(OFUtil.OF_ORDERLIST_API, list);
      Call c = WebHarness.get(admin, "enterpriseMgr", "cmd", "OFOrdersWorkspaceDisplay", "ShowAll", "true");
      assertEquals("/jsp/orderMgmt/OrdersWorkspace.jsp", c.forwardedTo);
      List<String> shown = new ArrayList<>();
      for (Iterator it = ((DataListPresentation) c.attrs.get("workspaceLists")).getIterator(); it.hasNext(); ) {
        shown.add(((IRdLightWeightOrders) it.next()).getOrderNumber());
      }
      assertEquals(List.of("OF-N-" + CommerceTestData.RUN), shown);
    } finally {
      server.stop(0);
      WebHarness.setPreferencesStore(store);
    }
  }

  /** An order of the system with a discount of cents (0.10) shows that discount, not the double's binary digits. */
  @Test
  public void orderDiscountOfCentsIsShownExactly() throws Exception {
    WebHarness.start();
    String store = System.getProperty(ResourceLocator.STORE_PROPERTY);
    Map<String, Object> admin = new HashMap<>();
    WebHarness.login(admin, "enterpriseMgr", "admin", "admin123");
    String sku = "OFC-" + CommerceTestData.RUN;
    CommerceTestData.customer("Cents Buyer", sku, 12);
    HttpServer server = fulfilmentSystem();
    try {
      OrderOFDataBean detail = new OrderOFDataBean();
      detail.setOrderNumber("OF-C-" + CommerceTestData.RUN);
      detail.setContactName("admin");
      detail.setCurrencyCode("USD");
      detail.setCustomerTypeCode(1L);
      detail.addOILHeader(new OILHeaderBean());
      OrderLineItemBean line = new OrderLineItemBean();
      line.setSKU(sku);
      line.setQuantity(1L);
      line.setOFOrderLineKey("8");
      detail.addLineItem(line);
      OrderOLPDataBean discount = new OrderOLPDataBean();
      discount.setOLPName("Cents off");
      // Built from a string so the reply carries exactly 0.10. After stripTrailingZeros the
      // expected value is 0.1, and any extra binary digits from a double would fail the equality.
      discount.setOLPAmount(new BigDecimal("0.10"));
      detail.addOrderOLPData(discount);
      replies.put("getSalesOrderDetails", detail);
      Call c = WebHarness.get(admin, "enterpriseMgr", "cmd", "OFOrderDataDisplay", "OrderNumber", "OF-C-" + CommerceTestData.RUN);
      Order order = (Order) ((OrderPresentationBean) c.attrs.get("orderPBean")).getInquiryList();
      assertEquals(new BigDecimal("0.1"), order.getCartTotalDiscount().stripTrailingZeros());
    } finally {
      server.stop(0);
      WebHarness.setPreferencesStore(store);
    }
  }

  /** With OF integration, the orders chosen in a list are each downloaded (ExportCart DownloadList). */
  @Test
  public void chosenOrdersAreDownloaded() throws Exception {
    WebHarness.start();
    String store = System.getProperty(ResourceLocator.STORE_PROPERTY);
    Map<String, Object> admin = new HashMap<>();
    WebHarness.login(admin, "enterpriseMgr", "admin", "admin123");
    String sku = "OFX-" + CommerceTestData.RUN;
    String buyer = CommerceTestData.user("ofxbuyer", CommerceTestData.customer("Exported Buyer", sku, 9), "Partner.User");
    // Collected in placement order. The checkboxes are posted in that same order, and the exported
    // list must match it exactly.
    List<String> keys = new ArrayList<>();
    for (String qty : new String[] {"1", "2"}) {
      String cart = CommerceTestData.cart(admin, "enterpriseMgr", buyer, sku, qty);
      Call c = WebHarness.post(admin, "enterpriseMgr", "cmd", "OrderPlace", "ShoppingCartKey", cart);
      keys.add(((OrderPresentationBean) ((List) c.attrs.get("orderPBeanList")).get(0)).getRdOrder().getShoppingCartKey().toString());
    }
    // No fulfilment server is started in this test; only the integration flag is set, so the
    // finally block just restores the store.
    WebHarness.usePreferences("<SterlingFulfillment><OrderOFIntegration>true</OrderOFIntegration></SterlingFulfillment>");
    try {
      // RowCount 2 matches the two checkbox parameters, Checkbox0 and Checkbox1, each carrying one
      // chosen order's ShoppingCartKey.
      Call c = WebHarness.post(admin, "enterpriseMgr", "cmd", "ExportCart", "InquiryListType", "2", "Operation", "DownloadList",
          "RowCount", "2", "Checkbox0", keys.get(0), "Checkbox1", keys.get(1), "EmailDownloadMessageType", "EmailDownloadCart");
      List<String> exported = new ArrayList<>();
      for (Object order : (List) c.attrs.get("listOfCarts")) {
        exported.add(((OrderPresentationBean) order).getRdOrder().getShoppingCartKey().toString());
      }
      assertEquals(keys, exported);
    } finally {
      WebHarness.setPreferencesStore(store);
    }
  }

  /** With OF integration, the order of the system shown (key -1) is the one downloaded. */
  @Test
  public void shownOrderOfTheSystemIsDownloaded() throws Exception {
    WebHarness.start();
    String store = System.getProperty(ResourceLocator.STORE_PROPERTY);
    Map<String, Object> admin = new HashMap<>();
    WebHarness.login(admin, "enterpriseMgr", "admin", "admin123");
    HttpServer server = fulfilmentSystem();
    try {
      OrderOFDataBean detail = new OrderOFDataBean();
      detail.setOrderNumber("OF-D-" + CommerceTestData.RUN);
      detail.setOFOrderHeaderKey(55L);
      detail.setContactName("admin");
      detail.setCurrencyCode("USD");
      detail.setCustomerTypeCode(1L);
      detail.addOILHeader(new OILHeaderBean());
      replies.put("getSalesOrderDetails", detail);
      // The order is shown first because the ExportCart below asks for key -1, which names the
      // order last shown rather than a stored cart.
      WebHarness.get(admin, "enterpriseMgr", "cmd", "OFOrderDataDisplay", "OrderNumber", "OF-D-" + CommerceTestData.RUN);
      WebHarness.usePreferences("<SterlingFulfillment><OrderOFIntegration>true</OrderOFIntegration></SterlingFulfillment>");
      Call c = WebHarness.post(admin, "enterpriseMgr", "cmd", "ExportCart", "InquiryListType", "2", "Operation", "Download",
          "ShoppingCartKey", "-1", "EmailDownloadMessageType", "EmailDownloadCart");
      assertEquals("OF-D-" + CommerceTestData.RUN, ((OrderPresentationBean) ((List) c.attrs.get("listOfCarts")).get(0)).getRdOrder().getOrderNumber());
    } finally {
      server.stop(0);
      WebHarness.setPreferencesStore(store);
    }
  }
}
