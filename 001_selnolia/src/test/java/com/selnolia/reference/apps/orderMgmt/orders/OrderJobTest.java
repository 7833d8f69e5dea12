/*
 * Drives orders through their life cycle with WebHarness and reads the results back from the
 * database. data builds one customer, buyer and SKU shared by the class, logs in the admin session
 * and starts a MailServer; stop closes it after the last test. Each test places carts through
 * place, which also checks that OrderPlace succeeded. Most then move the order with ERP status
 * messages from erp or with page operations on OrderDataDisplay. They assert the status read back
 * by stored and the number of mails with a given subject. Mail counts add up over the whole class,
 * because the server lives for all its tests.
 */
package com.selnolia.reference.apps.orderMgmt.orders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.selnolia.api.dataservices.DataContext;
import com.selnolia.reference.apps.commerce.bean.DataListPresentation;
import com.selnolia.api.dataservices.DsQueryOperators;
import com.selnolia.api.dataservices.QueryHelper;
import com.selnolia.api.apps.commerce.IInquiryList;
import com.selnolia.api.apps.pricingMgr.PricingTestData;
import com.selnolia.apps.commerce.CommerceTestData;
import com.selnolia.reference.apps.mktMgr.MailServer;
import com.selnolia.bean.simple.IRdLightWeightOrders;
import com.selnolia.bean.simple.OrderBean;
import com.selnolia.bean.simple.OrderDiscountLogBean;
import com.selnolia.bean.simple.OrderLineItemBean;
import com.selnolia.bean.simple.OrderStatusUpdateBean;
import com.selnolia.bean.simple.PartnerBean;
import com.selnolia.bean.simple.PricingCartRuleBean;
import com.selnolia.bean.simple.UserContactBean;
import com.selnolia.reference.apps.orderMgmt.orders.bean.OrderPresentationBean;
import com.selnolia.test.WebHarness;
import com.selnolia.test.WebHarness.Call;

/**
 * An order placed from a customer's cart moves through the order state machine (placed and
 * submitted, or held for its owner's approver or for the partner's credit until released or
 * rejected; accepted by the ERP and shipped, or rejected by it, by its status messages; booked
 * orders held and released), mailing its owner at each step, and shows in the order pages.
 */
public class OrderJobTest {

  /**
   * The SKU for the shared buyer; tests that need a different partner build their own SKU and
   * user.
   */
  static final String A = "ORD-A-" + CommerceTestData.RUN;
  static String buyer;
  static MailServer mail;
  static Map<String, Object> admin = new HashMap<>();

  @BeforeClass
  public static void data() throws Exception {
    WebHarness.start();
    buyer = CommerceTestData.user("ordbuyer", CommerceTestData.customer("Order Buyer", A, 40), "Partner.User");
    WebHarness.login(admin, "enterpriseMgr", "admin", "admin123");
    // Started after the buyer is made and kept for the class, so mails counts everything received
    // since this point.
    mail = new MailServer();
  }

  @AfterClass
  public static void stop() throws Exception {
    mail.stop();
  }

  /** Places a cart of the SKU; gives the order's key. */
  static Long place(String qty) throws Exception {
    return place(buyer, A, qty);
  }

  /**
   * Places a cart of qty units of sku for who, built through the admin session; the one-argument
   * form uses the shared buyer and SKU.
   */
  static Long place(String who, String sku, String qty) throws Exception {
    String key = CommerceTestData.cart(admin, "enterpriseMgr", who, sku, qty);
    Call c = WebHarness.post(admin, "enterpriseMgr", "cmd", "OrderPlace", "ShoppingCartKey", key);
    assertEquals("/jsp/orderMgmt/OrderPlace.jsp", c.forwardedTo);
    // An empty failedOrdersList prints as "[]"; any failed order makes place fail before a key is
    // returned.
    assertEquals("[]", String.valueOf(c.attrs.get("failedOrdersList")));
    // Returns the key of the first placed order, which stored and the page calls use as
    // ShoppingCartKey.
    return ((OrderPresentationBean) ((List) c.attrs.get("orderPBeanList")).get(0)).getRdOrder().getShoppingCartKey();
  }

  /**
   * A fresh context with the access check off, used for every direct read and write the tests
   * make.
   */
  static DataContext context() {
    DataContext dc = new DataContext();
    dc.disableAccessCheck();
    return dc;
  }

  /**
   * Restores the order by ShoppingCartKey, so each call reads the status as stored after the last
   * request.
   */
  static OrderBean stored(Long key) throws Exception {
    OrderBean b = new OrderBean();
    b.restore(context(), QueryHelper.newWhereClause("ShoppingCartKey", DsQueryOperators.EQUALS, key));
    return b;
  }

  /** The ERP's status message of the order (OrderUpdateFromERPRequest): the order input and the ERP's order number. */
  static void erp(Long key, long input, String erpOrderNumber) throws Exception {
    OrderStatusUpdateBean update = new OrderStatusUpdateBean();
    update.setShoppingCartKey(key);
    update.setOrderStatusInputCode(input);
    update.setERPOrderNumber(erpOrderNumber);
    WebHarness.postBeans("OrderUpdateFromERPRequest", update);
  }

  static int mails(String subject) {
    return mails(buyer, subject);
  }

  static int mails(String who, String subject) {
    return mail.containing(who + "@127.0.0.1").stream().filter(m -> m.contains(subject)).toArray().length;
  }

  @Test
  public void placedOrderIsSubmittedMailedAndShown() throws Exception {
    // Taken before placing because other tests of the class also place orders for the shared
    // buyer, so only the increase by one is checked.
    int placed = mails("Your order has been placed");
    Long key = place("3");
    OrderBean order = stored(key);
    assertEquals(Long.valueOf(40), order.getOrderStatus());
    assertTrue(order.getOrderNumber().startsWith("SO"));
    assertEquals(placed + 1, mails("Your order has been placed"));
    // The expected 120 is three times the 40 passed to customer in data; compareTo ignores scale,
    // so 120 and 120.00 both match.
    assertEquals(0, new BigDecimal("120").compareTo(order.getTotalValue()));

    Call c = WebHarness.get(admin, "enterpriseMgr", "cmd", "OrderDataDisplay", "ShoppingCartKey", "" + key);
    assertEquals("/jsp/orderMgmt/OrderDataDisplay.jsp", c.forwardedTo);
    assertEquals("$120.00", ((OrderPresentationBean) c.attrs.get("orderPBean")).getFormattedTotal());
    c = WebHarness.get(admin, "enterpriseMgr", "cmd", "OrdersWorkspaceDisplay");
    assertEquals("/jsp/orderMgmt/OrdersWorkspace.jsp", c.forwardedTo);
    BigDecimal listed = null;
    for (java.util.Iterator it = ((DataListPresentation) c.attrs.get("workspaceLists")).getIterator(); it.hasNext();) {
      IRdLightWeightOrders row = (IRdLightWeightOrders) it.next();
      // Keeps the total of the last row carrying this order's number; rows of other orders leave
      // listed unchanged.
      listed = order.getOrderNumber().equals(row.getOrderNumber()) ? row.getTotalAmount() : listed;
    }
    assertEquals("the order is listed with its total", 0, new BigDecimal("120").compareTo(listed));
  }

  /** The cart's discount (a cart rule of 10% over 100) is the placed order's: its total, its page and its discount log. */
  @Test
  public void placedOrderKeepsTheCartDiscount() throws Exception {
    long retail = PricingTestData.retail();
    PricingCartRuleBean rule = PricingTestData.cartRule("order cart total", null, 20, 10, null, false, retail);
    PricingTestData.cartAction(rule, 20, -10, false, false, 100, 0);
    try {
      // Three units make 120, over the rule's 100, so 10 percent, 12, comes off, leaving the 108
      // checked below.
      Long key = place("3");
      assertEquals(0, new BigDecimal("108").compareTo(stored(key).getTotalValue()));
      Call c = WebHarness.get(admin, "enterpriseMgr", "cmd", "OrderDataDisplay", "ShoppingCartKey", "" + key);
      assertEquals("$108.00", ((OrderPresentationBean) c.attrs.get("orderPBean")).getFormattedTotal());
      OrderDiscountLogBean logged = new OrderDiscountLogBean();
      logged.restore(context(), QueryHelper.newWhereClause("ShoppingCartKey", DsQueryOperators.EQUALS, key));
      assertEquals(rule.getPricingRuleKey(), logged.getPricingRuleKey());
    } finally {
      // Disabled in finally so the rule cannot lower the totals of other tests in the class, which
      // expect undiscounted amounts.
      PricingTestData.disableCartRules(retail);
    }
  }

  @Test
  public void erpAcceptsAndShipsOrRejects() throws Exception {
    Long shipped = place("2");
    Long rejected = place("1");
    erp(shipped, 80, "ERP-" + CommerceTestData.RUN);
    erp(shipped, 140, null);
    erp(rejected, 90, null);
    // Input 90 is expected to leave this order at status 70, while the other order gets 80 with an
    // ERP number followed by 140.
    assertEquals("rejected by ERP", Long.valueOf(70), stored(rejected).getOrderStatus());
    // Exact counts of 1 hold only while no other test in the class sends these subjects to the
    // shared buyer.
    assertEquals(1, mails("Your order could not be accepted"));
    // Any status from 100 up is accepted here rather than a single value.
    assertTrue("shipped or partly", stored(shipped).getOrderStatus() >= 100L);
    assertEquals(1, mails("Your order has been shipped"));

    // the lines move with the order; the acceptance and the shipment are kept in the line's history
    assertEquals(Long.valueOf(70), ((OrderLineItemBean) stored(rejected).getOrderLineItemIterator().next()).getOrderLineStatus());
    OrderLineItemBean line = (OrderLineItemBean) stored(shipped).getOrderLineItemIterator().next();
    assertEquals(Long.valueOf(110), line.getOrderLineStatus());
    Call c = WebHarness.get(admin, "enterpriseMgr", "cmd", "OrderLineHistoryListDisplay", "ShoppingCartKey", "" + shipped,
        "LineKey", "" + line.getLineKey());
    assertEquals("/jsp/orderMgmt/OrderLineHistoryList.jsp", c.forwardedTo);
    assertEquals(2, ((List) c.attrs.get("historyList")).size());
  }

  @Test
  public void bookedOrderIsPutOnHoldAndReleased() throws Exception {
    Long key = place("1");
    // Input 80, as for the accepted order in the ERP test, is expected to bring the order to 50
    // before the hold.
    erp(key, 80, "ERP-H-" + CommerceTestData.RUN);
    assertEquals("booked", Long.valueOf(50), stored(key).getOrderStatus());
    // The hold operations are GETs of the display command with an Operation parameter; each status
    // is then read back from the database.
    WebHarness.get(admin, "enterpriseMgr", "cmd", "OrderDataDisplay", "ShoppingCartKey", "" + key, "Operation", "PutOnHold");
    assertEquals("on hold", Long.valueOf(120), stored(key).getOrderStatus());
    WebHarness.get(admin, "enterpriseMgr", "cmd", "OrderDataDisplay", "ShoppingCartKey", "" + key, "Operation", "RemoveHold");
    assertEquals(Long.valueOf(50), stored(key).getOrderStatus());
  }

  @Test
  public void approvalAndCreditHoldStopTheOrderUntilReleased() throws Exception {
    String sku = "ORD-B-" + CommerceTestData.RUN;
    Long partner = CommerceTestData.customer("Order Approved", sku, 500);
    String approved = CommerceTestData.user("ordappr", partner, "Partner.User");
    UserContactBean user = new UserContactBean();
    user.restore(context(), QueryHelper.newWhereClause("UserLogin", DsQueryOperators.EQUALS, approved));
    // Giving the user's contact an approver is what leads this user's order to 30 rather than the
    // 40 a plain order reaches.
    user.setApprover(1L);
    user.persist(context());
    Long key = place(approved, sku, "1");
    assertEquals("pending approval", Long.valueOf(30), stored(key).getOrderStatus());
    assertEquals(1, mails(approved, "Your order awaits approval"));
    // The same ApproveCreditHold operation releases the approval hold, moving the order on to 40.
    WebHarness.get(admin, "enterpriseMgr", "cmd", "OrderDataDisplay", "ShoppingCartKey", "" + key, "Operation", "ApproveCreditHold");
    assertEquals(Long.valueOf(40), stored(key).getOrderStatus());
    assertEquals(1, mails(approved, "Your order has been approved"));

    sku = "ORD-C-" + CommerceTestData.RUN;
    partner = CommerceTestData.customer("Order Credit", sku, 500);
    PartnerBean p = new PartnerBean();
    p.restore(context(), QueryHelper.newWhereClause("PartnerKey", DsQueryOperators.EQUALS, partner));
    // Credit is set before any order is placed. The two-unit order placed first is expected on
    // hold, and the one-unit order after it is not.
    p.setAvailableCredit(new java.math.BigDecimal("600"));
    p.persist(context());
    String limited = CommerceTestData.user("ordcred", partner, "Partner.User");
    Long held = place(limited, sku, "2");
    Long within = place(limited, sku, "1");
    assertEquals("over the credit: on hold", Long.valueOf(220), stored(held).getOrderStatus());
    assertEquals(Long.valueOf(40), stored(within).getOrderStatus());
    // Rejecting the credit hold is expected to move the order to 60 and send a mail whose subject
    // names the approver.
    WebHarness.get(admin, "enterpriseMgr", "cmd", "OrderDataDisplay", "ShoppingCartKey", "" + held, "Operation", "RejectCreditHold");
    assertEquals(Long.valueOf(60), stored(held).getOrderStatus());
    assertEquals(1, mails(limited, "Your order has been rejected by the approver"));
  }

  /** OrderChangeDisplay with ChangePriceQuantity: the order shown has the new quantity and price. */
  @Test
  public void orderChangeSetsQuantityAndPrice() throws Exception {
    Long key = place("2");
    Long line = ((OrderLineItemBean) stored(key).getLineItemIterator().next()).getLineKey();
    // The form fields are named by prefix plus line key, so Quantity and Price followed by this
    // key change this one line.
    Call c = WebHarness.post(admin, "enterpriseMgr", "cmd", "OrderChangeDisplay", "ShoppingCartKey", "" + key,
        "Operation", "ChangePriceQuantity", "Quantity" + line, "5", "Price" + line, "9.99");
    assertEquals("/jsp/orderMgmt/OrderDataDisplay.jsp", c.forwardedTo);
    IInquiryList order = ((OrderPresentationBean) c.attrs.get("orderPBean")).getInquiryList();
    OrderLineItemBean shown = (OrderLineItemBean) ((OrderBean) order.getDataBean()).getLineItemIterator().next();
    // The checks read the in-memory order of the presentation bean, which is dirty after the
    // change; the database is not read here.
    assertTrue(order.isDirty());
    assertEquals(Long.valueOf(5), shown.getQuantity());
    assertEquals(0, new java.math.BigDecimal("9.99").compareTo(shown.getOrderListPrice()));
  }
}
