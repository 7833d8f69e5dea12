/*
 * Builds cart rules and actions with PricingTestData, prices carts through the ICartPricer taken
 * from the object manager, and compares discounts, shipping charges and coupon errors with amounts
 * worked out by hand. The rules of the first two tests are bound to their own customer type, and
 * the class teardown disables that type's rules so they do not act in later runs. The last test
 * binds its rules to the retail type and goes through the web harness instead: a logged-in user
 * adds a product on the cart page, and the cart presentation bean of the reply is checked. Its
 * finally block undoes the list assignment and the rules even when an assertion fails.
 */
package com.selnolia.apps.pricingMgr.cartpricer.bizAPI;

import static com.selnolia.api.apps.pricingMgr.PricingTestData.RUN;
import static com.selnolia.api.apps.pricingMgr.PricingTestData.cartAction;
import static com.selnolia.api.apps.pricingMgr.PricingTestData.cartContent;
import static com.selnolia.api.apps.pricingMgr.PricingTestData.cartRule;
import static com.selnolia.api.apps.pricingMgr.PricingTestData.item;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.selnolia.api.apps.commerce.IInquiryListLineItem;
import com.selnolia.api.apps.pricingMgr.APIPriceListAttribute;
import com.selnolia.api.apps.pricingMgr.PricingActionRecord;
import com.selnolia.api.apps.pricingMgr.PricingCart;
import com.selnolia.api.apps.pricingMgr.PricingLineItem;
import com.selnolia.api.apps.pricingMgr.PricingTestData;
import com.selnolia.api.apps.pricingMgr.SupplierShippingInfoBean;
import com.selnolia.api.apps.pricingMgr.cartpricer.ICartPricer;
import com.selnolia.api.dataservices.DsQueryOperators;
import com.selnolia.api.dataservices.QueryHelper;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.bean.simple.AuxPriceLineBean;
import com.selnolia.bean.simple.IDataLineItemAuxPrice;
import com.selnolia.bean.simple.PriceLineBean;
import com.selnolia.bean.simple.PricingCartRuleBean;
import com.selnolia.bean.simple.UserPriceListBean;
import com.selnolia.reference.apps.commerce.bean.ShoppingCartPresentationBean;
import com.selnolia.test.WebHarness;
import com.selnolia.test.WebHarness.Call;

/**
 * The cart pricer of the object map (coupon rule factory) prices a cart with the stored cart
 * rules and the coupons entered: item rules, order rules, shipping charges and coupons.
 */
public class CartPricerTest {

  /**
   * The customer type that the carts and cart rules of the first two tests are bound to; it is set
   * once before any test.
   */
  static Long type;

  @BeforeClass
  public static void start() throws Exception {
    WebHarness.start();
    type = PricingTestData.lookup("CustomerType", "PRE cart rules", 900);
  }

  @AfterClass
  public static void end() throws Exception {
    PricingTestData.disableCartRules(type);
  }

  @Test
  public void pricesWithEachRuleActionAndCoupon() throws Exception {
    // Each SKU carries RUN, so rules of earlier runs, which name other SKUs, cannot match these
    // lines.
    String x = "PRE-X-" + RUN, y = "PRE-Y-" + RUN, z = "PRE-Z-" + RUN;
    PricingCartRuleBean r = cartRule("contents", null, 10, 10, x, false, type);
    cartContent(r, y, 1);
    cartAction(r, 20, -5, true, false, 0, 0);
    r = cartRule("quantity", null, 50, 10, y, false, type);
    cartAction(r, 20, -10, false, false, 0, 2);
    cartAction(r, 20, -20, false, false, 0, 3);
    r = cartRule("one unit", null, 10, 10, z, false, type);
    cartAction(r, 10, -50, false, false, 0, 0);
    r = cartRule("cart total", null, 20, 10, null, false, type);
    cartAction(r, 20, -10, true, false, 100, 0);
    cartAction(r, 20, -5, false, false, 200, 0);
    r = cartRule("free shipping", null, 10, 20, x, false, type);
    cartAction(r, 20, -100, false, false, 0, 0);
    r = cartRule("coupon 1", "PRE-C1-" + RUN, 10, 10, x, false, type);
    cartAction(r, 20, -3, true, false, 0, 0);
    r = cartRule("coupon 2", "PRE-C2-" + RUN, 20, 10, null, false, type);
    cartAction(r, 20, -10, false, false, 0, 0);
    r = cartRule("coupon 3", "PRE-C3-" + RUN, 20, 20, null, false, type);
    cartAction(r, 20, -1, false, true, 0, 0);
    r = cartRule("coupon 4", "PRE-C4-" + RUN, 10, 10, x, true, type);
    cartAction(r, 20, -1, true, false, 0, 0);
    long state = PricingTestData.lookup("StateShippingCostPercent", "10", 900);

    // X and Y are shippable and Z is not, which is why shipping is figured on X's 190 plus Y's 24
    // only. All three lines belong to supplier 7.
    PricingLineItem lx = item(x, 2, 100, 7L), ly = item(y, 3, 10, 7L), lz = item(z, 1, 50, 7L);
    lx.setShippable(true);
    ly.setShippable(true);
    PricingCart cart = PricingTestData.cart(null, type, lx, ly, lz);
    SupplierShippingInfoBean address = new SupplierShippingInfoBean();
    address.setStateCode(state);
    // The shipping charge is figured per supplier. The state on supplier 7's address supplies the
    // 10 percent.
    cart.getSupplierXAddress().put(7L, address);
    cart.setEffectivePricingDate(new java.sql.Timestamp(System.currentTimeMillis()));
    Vector coupons = new Vector();
    // One coupon line per coupon code, each with quantity 1 and price 0. After pricing, each
    // line's decimal difference holds what its coupon took off.
    for (int i = 1; i <= 4; i++) {
      coupons.add(item("PRE-C" + i + "-" + RUN, 1, 0, 7L));
    }
    cart.setCouponLineItems(coupons);

    ICartPricer pricer = (ICartPricer) OMWrapper.getObject(ICartPricer.class);
    // priceCart changes the cart in place and returns the same object, so the checks read from
    // cart and from the line objects passed in.
    assertTrue(pricer.priceCart(cart, true) == cart);

    // lines 190 + 24 + 25 = 239; cart total rule: 5% from 200
    assertEquals(11.95, cart.getTotalDiscount(), 0.001);
    // Coupon 1 takes 3 from each of the two X units: 2 × -3 = -6.
    assertEquals("coupon on the line", -6.0, ((PricingLineItem) coupons.get(0)).getDecimalDifference().doubleValue(), 0.001);
    // 227.05 is the 239 of the lines less the 11.95 cart-total discount, so coupon 2 is figured
    // after the order rule.
    assertEquals("10% coupon on 227.05", -22.705, ((PricingLineItem) coupons.get(1)).getDecimalDifference().doubleValue(), 0.001);
    // shipping: 10% of the shipped 214 = 21.40; X ships free, the coupon makes the rest a fee of 1
    assertEquals(21.4, ((Double) cart.getSupplierXshippingCharge().get("7")).doubleValue(), 0.001);
    // The ship discount is the whole 21.4 charge less the fee of 1 that remains.
    assertEquals(20.4, cart.getTotalShipDiscount(), 0.001);
    // the item rules' discounts on the lines (prices computed anew from them)
    lx.resetValues();
    ly.resetValues();
    lz.resetValues();
    assertEquals(95.0, lx.getUnitPrice(), 0.001);
    assertEquals(8.0, ly.getUnitPrice(), 0.001);
    assertEquals(25.0, lz.getUnitPrice(), 0.001);
    // The refusal is looked for among the cart's error entries, since pricing still completes
    // rather than throwing.
    boolean exclusiveRefused = false;
    for (Object o : cart.getErrorEntries()) {
      exclusiveRefused |= ("PRE-C4-" + RUN).equals(((PricingActionRecord) o).getCouponID());
    }
    assertTrue("the exclusive coupon is refused on a line with a coupon", exclusiveRefused);
  }

  /**
   * A cart priced again against the shipping charges its first pricing stored keeps them: 10% of
   * the shipped 60 is 6, and the second pricing starts from that charge, not from 0.
   */
  @Test
  public void pricedAgainAgainstItsStoredShippingCharges() throws Exception {
    long state = PricingTestData.lookup("StateShippingCostPercent", "10", 900);
    PricingLineItem line = item("PRE-S-" + RUN, 2, 30, 8L);
    line.setShippable(true);
    PricingCart cart = PricingTestData.cart(null, type, line);
    ((SupplierShippingInfoBean) cart.getSupplierXAddress().get(8L)).setStateCode(state);
    cart.setEffectivePricingDate(new java.sql.Timestamp(System.currentTimeMillis()));
    // With rules off, no discount changes the line, so the charge is 10 percent of exactly 2 × 30
    // = 60.
    cart.setRunRules(false);
    ICartPricer pricer = (ICartPricer) OMWrapper.getObject(ICartPricer.class);
    assertTrue(pricer.priceCart(cart, true) == cart);
    assertEquals(6.0, ((Double) cart.getSupplierXshippingCharge().get("8")).doubleValue(), 0.001);

    // The second pricing is told to start from the charges the cart already holds. The same 6
    // shows that the charge was kept, neither added to nor reset.
    cart.runRulesAgainstExistingShippingCharges(true);
    assertTrue(pricer.priceCart(cart, true) == cart);
    assertEquals(6.0, ((Double) cart.getSupplierXshippingCharge().get("8")).doubleValue(), 0.001);
  }

  /**
   * A user of a partner with a price list (the administrator, of the enterprise partner, on the
   * direct storefront) adds a product on the cart page: his first cart is made and its line priced
   * from the list (with its monthly price), with the cart rules of its customer type and the coupon
   * he enters.
   */
  @Test
  public void aUsersFirstCartIsMadeAndPricedFromHisLists() throws Exception {
    // The SKU and the coupon code carry RUN so they are new in each run.
    String sku = "PRE-D-" + RUN, coupon = "PRE-DC-" + RUN;
    long retail = PricingTestData.retail();
    Long list = PricingTestData.priceList("PRE direct list", "USD", retail, 99L, 99L);
    // The subtotal below expects this line to price the SKU at 30 a unit.
    PriceLineBean main = PricingTestData.line(list, sku, 0, 40, -25, 0);
    AuxPriceLineBean aux = new AuxPriceLineBean();
    aux.setPriceListKey(list);
    aux.setSKU(sku);
    // The parent line key ties the auxiliary price to the main line. The cart line finds it
    // through its auxiliary price iterator, where the check below expects 4.
    aux.setParentLineKey(main.getPriceListLineKey());
    aux.setPTypeCode(1L); // the seeded price type
    aux.setRuleType(0L);
    aux.setUnitListPrice(BigDecimal.valueOf(4));
    aux.setPricingStatus(1L);
    aux.setOwnedBy(1L);
    aux.persist(PricingTestData.context());
    // Entitles the partner to the SKU on this list so the cart can price it from the list.
    PricingTestData.entitle(99L, list, sku);
    // Both rules are bound to the retail type that the list was made with, so they act on this
    // buyer's cart.
    PricingCartRuleBean r = cartRule("direct cart total", null, 20, 10, null, false, retail);
    cartAction(r, 20, -10, false, false, 50, 0);
    r = cartRule("direct coupon", coupon, 20, 10, null, false, retail);
    cartAction(r, 20, -10, false, false, 0, 0);
    try {
      Map<String, Object> buyer = new HashMap<>();
      WebHarness.login(buyer, "direct", "admin", "admin123");
      // Runs the cart command's add operation as the logged-in user. The reply's oilPBean
      // attribute is the cart presentation bean.
      Call c = WebHarness.post(buyer, "direct", "cmd", "OILDisplay", "OP", "add", "AddToCartProductID", sku, "quantity", "2");
      ShoppingCartPresentationBean cart = (ShoppingCartPresentationBean) c.attrs.get("oilPBean");
      assertEquals("USD", cart.getCurrency());
      // 2 x 30, less the cart rule's 10% from 50
      assertEquals(60.0, cart.getSubtotal().doubleValue(), 0.001);
      assertEquals(54.0, cart.getTotal().doubleValue(), 0.001);
      IInquiryListLineItem line = (IInquiryListLineItem) cart.getInquiryList().getAllLineItems().next();
      assertEquals("the line's monthly price", 4.0,
          ((IDataLineItemAuxPrice) line.getDataBean().getLineItemAuxListPriceIterator().next()).getPrice().doubleValue(), 0.001);
      // Adding the coupon prices the cart again. The 48.6 shows the coupon is figured on the 54
      // left after the cart rule, not on the 60 subtotal.
      c = WebHarness.post(buyer, "direct", "cmd", "OILDisplay", "Operation", "AddCoupon", "CouponID", coupon);
      assertEquals("the coupon takes 10% of 54", 48.6, ((ShoppingCartPresentationBean) c.attrs.get("oilPBean")).getTotal().doubleValue(), 0.001);
    } finally {
      // These steps run even when an assertion fails. They switch the list assignment off with
      // pricing status 0, reset the partner's customer type and currency, and disable the retail
      // rules, so later carts of that partner are not priced from this list.
      UserPriceListBean assignment = new UserPriceListBean();
      assignment.restore(PricingTestData.context(), QueryHelper.joinWhereClauses(QueryHelper.newWhereClause("PartnerKey", DsQueryOperators.EQUALS, 99L), DsQueryOperators.AND,
          QueryHelper.newWhereClause("PriceListKey", DsQueryOperators.EQUALS, list)));
      assignment.setPricingStatus(0L);
      assignment.persist(PricingTestData.context());
      APIPriceListAttribute.resetCutomerTypeAndCurrency(99L);
      PricingTestData.disableCartRules(retail);
    }
  }
}
