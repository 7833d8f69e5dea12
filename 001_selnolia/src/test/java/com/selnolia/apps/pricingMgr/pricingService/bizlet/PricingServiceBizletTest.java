/*
 * Creates a buyer user of a test partner, a price list for that partner under its own customer
 * type with one SKU, and coupon rules: one with an action, one without, and one disabled. It then
 * calls the pricing service bizlet in two ways. post sends a request bean as an XML message and
 * reads the reply bean. invoke runs a named procedure through the reflective invoker and fetches
 * the reply from the invoker under a name derived from the request class. The class teardown
 * disables every cart rule of the customer type so that these coupons do not act in other runs.
 */
package com.selnolia.apps.pricingMgr.pricingService.bizlet;

import static com.selnolia.api.apps.pricingMgr.PricingTestData.RUN;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.Hashtable;
import java.util.ListIterator;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.selnolia.api.apps.pricingMgr.PricingTestData;
import com.selnolia.api.apps.pricingMgr.pricingService.bizlet.PricingServiceBizlet;
import com.selnolia.api.dataservices.IData;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.bean.simple.CouponValidationBean;
import com.selnolia.bean.simple.PricingCartItemBean;
import com.selnolia.bean.simple.PricingCartRuleBean;
import com.selnolia.bean.simple.PricingCartServiceReplyBean;
import com.selnolia.bean.simple.PricingCartServiceRequestBean;
import com.selnolia.bean.simple.PricingCouponBean;
import com.selnolia.bean.simple.PricingLineItemBean;
import com.selnolia.bean.simple.PricingLineServiceReplyBean;
import com.selnolia.bean.simple.PricingLineServiceRequestBean;
import com.selnolia.dcm.bizlet.HashtableParameterAccessor;
import com.selnolia.dcm.bizlet.ReflectiveBizletInvoker;
import com.selnolia.test.WebHarness;

/**
 * The pricing service bizlet of the object map: catalog prices of a buyer posted as an XML message
 * to the program (GetCatalogPrice), cart prices and coupon validation called through the
 * reflective bizlet invoker.
 */
public class PricingServiceBizletTest {

  /**
   * The customer type of the list and of the coupon rules; each request carries it as its customer
   * type code.
   */
  static Long type;
  static String buyer = "pre-buyer-" + RUN;
  static String sku = "PRE-S-" + RUN;

  @BeforeClass
  public static void data() throws Exception {
    WebHarness.start();
    PricingTestData.usd();
    type = PricingTestData.lookup("CustomerType", "PRE service", 910);
    Long partner = PricingTestData.partner("PRE Service Buyer");
    PricingTestData.user(buyer, partner);
    Long pl = PricingTestData.priceList("PRE service list", "USD", type, 99L, partner);
    PricingTestData.line(pl, sku, 0, 40, 0, -4);
    PricingTestData.entitle(partner, pl, sku);
    PricingCartRuleBean coupon = PricingTestData.cartRule("service coupon", "PRE-SC-" + RUN, 20, 10, null, false, type);
    PricingTestData.cartAction(coupon, 20, -10, true, false, 50, 0);
    // A coupon rule with no action, which validateCoupon below is expected to call invalid.
    PricingTestData.cartRule("coupon without action", "PRE-OFF-" + RUN, 20, 10, null, false, type);
    PricingCartRuleBean off = PricingTestData.cartRule("disabled coupon", "PRE-DIS-" + RUN, 20, 10, null, false, type);
    PricingTestData.cartAction(off, 20, -10, true, false, 0, 0);
    // The disabled coupon is given an action first, so its status below comes from the enabled
    // flag alone.
    off.setEnabledFlag("false");
    off.persist(PricingTestData.context());
  }

  @AfterClass
  public static void end() throws Exception {
    PricingTestData.disableCartRules(type);
  }

  /** Calls the procedure as the integration user (admin) that posts the pricing requests. */
  private static Object invoke(String procedure, String param, Object value) throws Exception {
    // The acting user is set on every call, because invoke runs outside any web request.
    WebHarness.actAs("admin", "admin123");
    PricingServiceBizlet bizlet = (PricingServiceBizlet) OMWrapper.getObject(PricingServiceBizlet.class);
    bizlet.init(null);
    ReflectiveBizletInvoker invoker = new ReflectiveBizletInvoker();
    invoker.init(bizlet);
    Hashtable params = new Hashtable();
    params.put(param, value);
    invoker.invoke(procedure, new HashtableParameterAccessor(params));
    // The reply's class name and key come from the request class with Request replaced by Reply.
    // For example, PricingCartServiceRequestBean gives PricingCartServiceReplyBean under the key
    // pricingCartServiceReplyBean. CouponValidationBean has no Request in its name, so the reply
    // is read as the same class under the key couponValidationBean.
    return invoker.getObject(value.getClass().getName().replace("Request", "Reply"),
        Character.toLowerCase(value.getClass().getSimpleName().charAt(0)) + value.getClass().getSimpleName().substring(1).replace("Request", "Reply"));
  }

  /**
   * Posts the request as an XML message to the program's message URL, as a caller outside the
   * screens does (the integration user admin); the bean of the reply.
   */
  private static Object post(String messageType, IData request, Class reply) throws Exception {
    // postBeans sends the request, and the bean of the given reply class is read from the
    // response.
    return WebHarness.postBeans(messageType, request).getBean(reply);
  }

  @Test
  public void getCatalogPrice() throws Exception {
    PricingLineServiceRequestBean req = new PricingLineServiceRequestBean();
    req.setBuyerUser(buyer);
    req.setCurrency("USD");
    req.setCustomerTypeCode(type);
    PricingLineItemBean line = new PricingLineItemBean();
    line.setSKU(sku);
    line.setQuantity(3L);
    line.setExternalRefID("r1");
    req.addPricingLineItem(line);
    PricingLineServiceReplyBean reply = (PricingLineServiceReplyBean) post("GetCatalogPrice", req, PricingLineServiceReplyBean.class);
    PricingLineItemBean priced = (PricingLineItemBean) reply.getPricingLineItemIterator().next();
    assertEquals("r1", priced.getExternalRefID());
    // The total is the unit price times the quantity: 3 × 36 = 108.
    assertEquals(36.0, priced.getUnitPrice().doubleValue(), 0.001);
    assertEquals(108.0, priced.getTotalPrice().doubleValue(), 0.001);

    // A blank currency counts as missing. The procedure refuses the request with the
    // mandatory-field message rather than pricing it.
    req.setCurrency(" ");
    try {
      invoke("getCatalogPrice", "pricingLineServiceRequestBean", req);
      fail("a request without currency is refused");
    } catch (ICCException e) {
      assertEquals("Missing mandatory field: Currency", e.getMessage());
    }
  }

  @Test
  public void getCartPriceWithCoupon() throws Exception {
    PricingCartServiceRequestBean req = new PricingCartServiceRequestBean();
    req.setBuyerUser(buyer);
    req.setCurrency("USD");
    req.setCustomerTypeCode(type);
    PricingCartItemBean line = new PricingCartItemBean();
    line.setSKU(sku);
    line.setQuantity(2L);
    line.setExternalRefID("c1");
    req.addPricingCartItem(line);
    PricingCouponBean coupon = new PricingCouponBean();
    coupon.setCouponID("PRE-SC-" + RUN);
    req.addPricingCoupon(coupon);
    PricingCartServiceReplyBean reply = (PricingCartServiceReplyBean) invoke("getCartPrice", "pricingCartServiceRequestBean", req);
    // 2 × 36 = 72, and the coupon takes 10 off that amount, giving 62, which is why its status is
    // APPLIED.
    assertEquals(72.0, reply.getCartSubTotal().doubleValue(), 0.001);
    assertEquals(62.0, reply.getCartTotalPrice().doubleValue(), 0.001);
    assertEquals("APPLIED", ((PricingCouponBean) reply.getPricingCouponIterator().next()).getCouponStatus());
  }

  @Test
  public void validateCoupon() throws Exception {
    CouponValidationBean req = new CouponValidationBean();
    req.setBuyerUser(buyer);
    req.setCurrency("USD");
    req.setCustomerTypeCode(type);
    // The statuses come back in the order the coupons were added: a valid code, an unknown code,
    // the disabled coupon and the coupon without an action.
    for (String id : new String[] {"PRE-SC-", "PRE-NONE-", "PRE-DIS-", "PRE-OFF-"}) {
      PricingCouponBean coupon = new PricingCouponBean();
      coupon.setCouponID(id + RUN);
      req.addPricingCoupon(coupon);
    }
    CouponValidationBean reply = (CouponValidationBean) invoke("validateCoupon", "couponValidationBean", req);
    ListIterator it = reply.getPricingCouponIterator();
    assertEquals("VALID COUPON", ((PricingCouponBean) it.next()).getCouponStatus());
    assertEquals("INVALID COUPON", ((PricingCouponBean) it.next()).getCouponStatus());
    assertEquals("NOT ENABLED COUPON", ((PricingCouponBean) it.next()).getCouponStatus());
    assertEquals("a coupon without action", "INVALID COUPON", ((PricingCouponBean) it.next()).getCouponStatus());
  }
}
