/*
 * Exercises two order pages and one storefront command through WebHarness, each test making its
 * own buyer through CommerceTestData. The login test drives DCUserLogin with a fresh session map,
 * first with a wrong password and then with the right one. It then checks that the same session
 * can open the orders workspace. The widget and address tests place an order and change or read
 * the stored OrderBean directly. They then call the page and check its result against the
 * database.
 */
package com.selnolia.reference.apps.orderMgmt.orders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.dataservices.DsQueryOperators;
import com.selnolia.api.dataservices.QueryHelper;
import com.selnolia.apps.commerce.CommerceTestData;
import com.selnolia.bean.simple.IAccLightWeightOrdersList;
import com.selnolia.bean.simple.IRdLightWeightOrders;
import com.selnolia.bean.simple.OrderBean;
import com.selnolia.bean.simple.OrderLineItemBean;
import com.selnolia.reference.apps.orderMgmt.orders.bean.OrderPresentationBean;
import com.selnolia.test.WebHarness;
import com.selnolia.test.WebHarness.Call;

/**
 * The order pages around the order itself: the login page of direct commerce (DCUserLogin) and
 * the storefront administrator's widget of the orders placed at the storefront
 * (InboundOrdersListWidget).
 */
public class OrderEntryPagesTest {

  @Test
  public void buyerLogsInThroughDirectCommerceLogin() throws Exception {
    WebHarness.start();
    Map<String, Object> admin = new HashMap<>();
    WebHarness.login(admin, "enterpriseMgr", "admin", "admin123");
    String sku = "DCL-" + CommerceTestData.RUN;
    String buyer = CommerceTestData.user("dcbuyer", CommerceTestData.customer("DC Buyer", sku, 5), "Partner.User");
    // A new, empty session map, not the admin's, so the workspace call at the end can succeed only
    // through this login.
    Map<String, Object> session = new HashMap<>();
    Call c = WebHarness.post(session, "enterpriseMgr", "cmd", "DCUserLogin", "validate", "true", "login", buyer,
        "passwd", "wrong", "LoginData-messageType", "LogMessage");
    assertEquals("refused: the login page again", "/jsp/orderMgmt/DCUserLogin.jsp", c.forwardedTo);
    // The same session map is reused, so the right password is tried in the session that was just
    // refused.
    c = WebHarness.post(session, "enterpriseMgr", "cmd", "DCUserLogin", "validate", "true", "login", buyer,
        "passwd", CommerceTestData.PASSWORD, "LoginData-messageType", "LogMessage");
    // On success the command redirects to the dispatcher instead of forwarding to a page. The
    // messageType value is carried over both as cmd and as a parameter.
    assertEquals("/enterpriseMgr/dispatch?cmd=LogMessage&LoginData-messageType=LogMessage", c.redirect);
    assertEquals("signed in", "/jsp/orderMgmt/OrdersWorkspace.jsp", WebHarness.get(session, "enterpriseMgr", "cmd", "OrdersWorkspaceDisplay").forwardedTo);
  }

  @Test
  public void storefrontAdminSeesTheOrdersPlacedAtTheStorefront() throws Exception {
    WebHarness.start();
    Map<String, Object> admin = new HashMap<>();
    WebHarness.login(admin, "enterpriseMgr", "admin", "admin123");
    String sku = "INB-" + CommerceTestData.RUN;
    String buyer = CommerceTestData.user("inbbuyer", CommerceTestData.customer("Inbound Buyer", sku, 5), "Partner.User");
    Call c = WebHarness.post(admin, "enterpriseMgr", "cmd", "OrderPlace", "ShoppingCartKey", CommerceTestData.cart(admin, "enterpriseMgr", buyer, sku, "1"));
    Long key = ((OrderPresentationBean) ((List) c.attrs.get("orderPBeanList")).get(0)).getRdOrder().getShoppingCartKey();
    DataContext dc = new DataContext();
    dc.disableAccessCheck();
    OrderBean order = new OrderBean();
    order.restore(dc, QueryHelper.newWhereClause("ShoppingCartKey", DsQueryOperators.EQUALS, key));
    // The storefront key is written straight to the stored order and persisted, so the widget has
    // an order tied to a storefront to list.
    order.setStorefrontKey(99L);
    order.persist(dc);

    c = WebHarness.get(admin, "enterpriseMgr", "cmd", "InboundOrdersListWidget");
    // The widget is included into another page, so its JSP shows up as includedTo rather than
    // forwardedTo.
    assertEquals("/jsp/orderMgmt/InboundOrdersListWidget.jsp", c.includedTo);
    boolean listed = false;
    for (Iterator it = ((IAccLightWeightOrdersList) c.attrs.get("orderedCarts")).getIterator(); it.hasNext();) {
      // Every row is scanned; listed becomes true once any row carries the placed order's key and
      // stays true.
      listed |= key.equals(((IRdLightWeightOrders) it.next()).getShoppingCartKey());
    }
    assertTrue("the order is listed", listed);
  }

  /** StorefrontOILLineAddrChange on a placed order (read by the storefront order factory as an order): the line's address is saved. */
  @Test
  public void storefrontOrderLineGetsItsOwnAddress() throws Exception {
    WebHarness.start();
    Map<String, Object> admin = new HashMap<>();
    WebHarness.login(admin, "enterpriseMgr", "admin", "admin123");
    String sku = "SFL-" + CommerceTestData.RUN;
    String buyer = CommerceTestData.user("sflbuyer", CommerceTestData.customer("Storefront Line Buyer", sku, 5), "Partner.User");
    Call c = WebHarness.post(admin, "enterpriseMgr", "cmd", "OrderPlace", "ShoppingCartKey", CommerceTestData.cart(admin, "enterpriseMgr", buyer, sku, "2"));
    Long key = ((OrderPresentationBean) ((List) c.attrs.get("orderPBeanList")).get(0)).getRdOrder().getShoppingCartKey();
    DataContext dc = new DataContext();
    dc.disableAccessCheck();
    OrderBean order = new OrderBean();
    order.restore(dc, QueryHelper.newWhereClause("ShoppingCartKey", DsQueryOperators.EQUALS, key));
    // The cart was made with one SKU, so the first line is the one that gets its own address.
    Long line = ((OrderLineItemBean) order.getLineItemIterator().next()).getLineKey();
    c = WebHarness.post(admin, "enterpriseMgr", "cmd", "StorefrontOILLineAddrChange", "ShoppingCartKey", "" + key, "LineKey", "" + line,
        "SupplierKey", "99", "SpecialInstructionsFlag", "on", "OrderLineItemIRdShipOrderAddress$$Address1", "1 Dock Road",
        "OrderLineItemIRdShipOrderAddress$$City", "Portsmouth", "OrderLineItemIRdShipOrderAddress$$PostalCode", "03801",
        "OrderLineItemIRdShipOrderAddress$$Country", "US");
    // The storefront command forwards to the same page as OILLineAddrChange.
    assertEquals("/jsp/orderMgmt/OILLineAddrChange.jsp", c.forwardedTo);
    // The same bean is restored again, so the check reads the address as persisted by the post,
    // not the copy loaded before it.
    order.restore(dc, QueryHelper.newWhereClause("ShoppingCartKey", DsQueryOperators.EQUALS, key));
    assertEquals("Portsmouth", ((OrderLineItemBean) order.getLineItemIterator().next()).getOrderLineItemShipOrderAddressBean().getCity());
  }
}
