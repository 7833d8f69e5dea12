/*
 * Places orders paid by card under the gateway row of partner 99, switching that row's type
 * between calls. data() starts the harness, creates the buyer, logs admin into a session shared by
 * every post and get, and sets the gateway to type 10. The test places one cart under type 10 and
 * expects it to fail as declined. It then places another under type 90 and expects the stored
 * payment to hold an authorization key and the order's total. Type 10 is restored afterwards, and
 * the order number is resolved to its cart detail page.
 */
package com.selnolia.reference.appservices.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.dataservices.DsQueryOperators;
import com.selnolia.api.dataservices.NoDataFoundException;
import com.selnolia.api.dataservices.QueryHelper;
import com.selnolia.apps.commerce.CommerceTestData;
import com.selnolia.bean.simple.CreditCardBillOrderAddressBean;
import com.selnolia.bean.simple.OILHeaderBean;
import com.selnolia.bean.simple.OILPaymentBean;
import com.selnolia.bean.simple.OrderBean;
import com.selnolia.bean.simple.OrderInquiryListBean;
import com.selnolia.bean.simple.PaymentGatewayBean;
import com.selnolia.reference.apps.orderMgmt.orders.bean.OrderPresentationBean;
import com.selnolia.test.WebHarness;
import com.selnolia.test.WebHarness.Call;

/**
 * Orders paid by credit card through the seller's gateway: declined (the shipped payment stand-in),
 * the order is not placed; approved (a gateway of the tests), the order keeps the authorization;
 * and the order's page is found from its number (PaymentRouteToCartDetail).
 */
public class PaymentJobTest {

  static final String A = "PAY-A-" + CommerceTestData.RUN;
  static String buyer;
  /**
   * Filled by WebHarness.login in data(); every request passes this map so they all share one
   * logged-in session.
   */
  static Map<String, Object> admin = new HashMap<>();

  /**
   * Access checks are off, so the test's own reads and writes of beans do not depend on the acting
   * user's rights.
   */
  static DataContext context() {
    DataContext dc = new DataContext();
    dc.disableAccessCheck();
    return dc;
  }

  @BeforeClass
  public static void data() throws Exception {
    WebHarness.start();
    buyer = CommerceTestData.user("paybuyer", CommerceTestData.customer("Pay Buyer", A, 30), "Partner.User");
    WebHarness.login(admin, "enterpriseMgr", "admin", "admin123");
    // Starts from type 10 whatever the row held before, so the first placing meets the declining
    // gateway.
    gateway(10L);
  }

  /** The seller's card gateway, of the type given (10: the shipped stand-in, which declines). */
  static void gateway(Long type) throws Exception {
    PaymentGatewayBean gateway = new PaymentGatewayBean();
    // Reuses partner 99's existing gateway row; when none exists, the new bean gets partner key 99
    // and persist stores it as that row.
    try {
      gateway.restore(context(), QueryHelper.newWhereClause("PartnerKey", DsQueryOperators.EQUALS, 99L));
    } catch (NoDataFoundException e) {
      gateway.setPartnerKey(99L);
    }
    gateway.setGatewayType(type);
    gateway.persist(context());
  }

  /** A cart of the SKU paid by card (no amount: the placing gives the card the order's total); gives its key. */
  static String cartPaidByCard() throws Exception {
    String key = CommerceTestData.cart(admin, "enterpriseMgr", buyer, A, "2");
    OrderInquiryListBean cart = new OrderInquiryListBean();
    cart.restore(context(), QueryHelper.newWhereClause("ShoppingCartKey", DsQueryOperators.EQUALS, Long.valueOf(key)));
    OILHeaderBean header = null;
    for (java.util.Iterator it = cart.getOILHeaderIterator(); it.hasNext();) {
      header = (OILHeaderBean) it.next();
    }
    OILPaymentBean card = new OILPaymentBean();
    card.setPaymentType(10L);
    card.setCreditCardType(1L);
    card.setCreditCardHolderFirstName("Buyer");
    card.setCreditCardHolderLastName(buyer);
    card.setOrderPaymentNumber("4111111111111111");
    card.setPaymentExpirationDate(java.sql.Timestamp.valueOf("2099-12-01 00:00:00"));
    CreditCardBillOrderAddressBean address = new CreditCardBillOrderAddressBean();
    address.setAddress1("1 Card Street");
    address.setCity("Springfield");
    address.setCountryCode(1L);
    card.addCreditCardBillOrderAddress(address);
    header.addOILPayment(card);
    // The card is attached to the header in memory, so persisting the cart saves the payment with
    // it.
    cart.persist(context());
    return key;
  }

  @Test
  public void declinedCardsStopTheOrderApprovedOnesAreKept() throws Exception {
    Call c = WebHarness.post(admin, "enterpriseMgr", "cmd", "OrderPlace", "ShoppingCartKey", cartPaidByCard());
    List failed = (List) c.attrs.get("failedOrdersList");
    assertEquals(1, failed.size());
    // The failed entry is passed as the assertion message, so a failure shows its text.
    assertTrue(String.valueOf(failed.get(0)), String.valueOf(failed.get(0)).contains("declined"));

    // the seller's gateway turned to the tests' approving one (ApprovingCreditCardPaymentHandler)
    gateway(90L);
    // The finally block puts type 10 back even if the post throws, so later placings do not meet
    // the approving gateway.
    try {
      c = WebHarness.post(admin, "enterpriseMgr", "cmd", "OrderPlace", "ShoppingCartKey", cartPaidByCard());
    } finally {
      gateway(10L);
    }
    assertEquals("[]", String.valueOf(c.attrs.get("failedOrdersList")));
    // The first placed order's cart key, used below to restore the stored order.
    Long key = ((OrderPresentationBean) ((List) c.attrs.get("orderPBeanList")).get(0)).getRdOrder().getShoppingCartKey();
    OrderBean order = new OrderBean();
    order.restore(context(), QueryHelper.newWhereClause("ShoppingCartKey", DsQueryOperators.EQUALS, key));
    OILPaymentBean paid = (OILPaymentBean) ((OILHeaderBean) order.getOILHeaderIterator().next()).getOILPaymentIterator().next();
    assertNotNull("authorized", paid.getCcAuthorizationTransactionKey());
    // compareTo ignores scale, so an amount of 60.00 equals 60.
    assertEquals("the order's total", 0, new BigDecimal("60").compareTo(paid.getPaymentAmount()));

    c = WebHarness.get(admin, "enterpriseMgr", "cmd", "PaymentRouteToCartDetail", "OrderNumber", order.getOrderNumber());
    // The trailing "&" requires the redirect to carry further parameters after the cart key.
    assertTrue(c.redirect, String.valueOf(c.redirect).startsWith("/enterpriseMgr/dispatch?cmd=OrderDataDisplay&ShoppingCartKey=" + key + "&"));
  }
}
