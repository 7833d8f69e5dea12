/*
 * Runs the wish-list-to-order path end to end. A buyer is created and logged in. Inside that
 * buyer's session a wish list is built, its one line is copied into the buyer's cart at a new
 * quantity, and the cart is saved. The cart is then placed as an order through the OrderPlace
 * command. Finally the stored wish line is read back to check how much of it counts as bought.
 */
package com.selnolia.reference.apps.savedList;

import static org.junit.Assert.assertEquals;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import com.selnolia.api.apps.commerce.CommerceAPI;
import com.selnolia.api.apps.commerce.IInquiryList;
import com.selnolia.api.apps.orderMgmt.oil.IOrderInquiryListLineItem;
import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.dataservices.DsQueryOperators;
import com.selnolia.api.dataservices.QueryHelper;
import com.selnolia.apps.commerce.CommerceTestData;
import com.selnolia.bean.simple.WishlistLineItemExtnBean;
import com.selnolia.reference.apps.orderMgmt.orders.bean.OrderPresentationBean;
import com.selnolia.test.WebHarness;
import com.selnolia.test.WebHarness.Call;

/** Lines copied from a buyer's wish list into a cart and ordered count as bought on the wish list (WishListOrderEventHandler). */
public class WishListOrderTest {

  @Test
  public void orderedWishesAreCountedAsBought() throws Exception {
    // The harness is started before any login or request in this test.
    WebHarness.start();
    Map<String, Object> admin = new HashMap<>();
    WebHarness.login(admin, "enterpriseMgr", "admin", "admin123");
    // The buyer's customer record and the wish line both use this SKU, so the order placed later
    // contains the product that was wished for.
    String sku = "WSH-" + CommerceTestData.RUN;
    String buyer = CommerceTestData.user("wshbuyer", CommerceTestData.customer("Wish Buyer", sku, 8), "Partner.User");
    Map<String, Object> session = new HashMap<>();
    WebHarness.login(session, "enterpriseMgr", buyer, CommerceTestData.PASSWORD);
    Long cartKey = Long.valueOf(CommerceTestData.cart(session, "enterpriseMgr", buyer));
    // Runs inside the buyer's session. It returns the wish line key at index 0 and the cart key at
    // index 1, which the later steps use.
    Long[] keys = WebHarness.during(session, "enterpriseMgr", () -> {
      IInquiryList wishes = CommerceAPI.getFactory(130).createNewInquiryList("Wishes " + CommerceTestData.RUN);
      IOrderInquiryListLineItem line = (IOrderInquiryListLineItem) wishes.addLineItem(sku, 5L);
      line.setSupplierKey(99L); // the seller, as the list page sets it
      // The test relies on this key naming the stored line after save, both for the copy and for
      // the final lookup.
      Long wish = line.getDataBean().getLineKey();
      wishes.save();
      IInquiryList cart = CommerceAPI.getFactory(100).getInquiryList(cartKey, false);
      // Copies only the wish line, with quantity 2 instead of the 5 it was wished at.
      wishes.copyLinesToListWithNewQuantities(cart, new Long[] {wish}, new Long[] {2L});
      cart.save();
      return new Long[] {wish, cart.getDataBean().getShoppingCartKey()};
    });
    // An empty failedOrdersList and exactly one presentation bean mean the whole cart became a
    // single order.
    Call c = WebHarness.post(session, "enterpriseMgr", "cmd", "OrderPlace", "ShoppingCartKey", "" + keys[1]);
    assertEquals("[]", String.valueOf(c.attrs.get("failedOrdersList")));
    assertEquals(1, ((List) c.attrs.get("orderPBeanList")).size());

    DataContext dc = new DataContext();
    // A fresh context with access checks off reads the stored line outside any session.
    dc.disableAccessCheck();
    WishlistLineItemExtnBean wish = new WishlistLineItemExtnBean();
    wish.restore(dc, QueryHelper.newWhereClause("LineItemKey", DsQueryOperators.EQUALS, keys[0]));
    // The line was wished at 5 and ordered at 2, so a purchased quantity of 2 shows that the
    // ordered quantity is what gets counted.
    assertEquals(Long.valueOf(2), wish.getQuantityPurchased());
  }
}
