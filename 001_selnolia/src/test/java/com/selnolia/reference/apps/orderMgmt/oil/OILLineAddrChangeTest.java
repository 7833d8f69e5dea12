/*
 * Checks two changes to a shopping cart. One test posts the per-line ship address form twice to
 * the same line. Without a city, it expects the form back with an invalid line bean and nothing
 * stored. With a complete address, it expects the city to be read back from the database by
 * stored. The other test restores the cart directly and calls changeOwner with a user key that no
 * user has, expecting InquiryListAPIException.
 */
package com.selnolia.reference.apps.orderMgmt.oil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import com.selnolia.api.apps.commerce.InquiryListAPIException;
import com.selnolia.api.apps.orderMgmt.oil.IOrderInquiryList;
import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.dataservices.DsQueryOperators;
import com.selnolia.api.dataservices.QueryHelper;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.apps.commerce.CommerceTestData;
import com.selnolia.apps.orderMgmt.oil.bizAPI.OrderInquiryList;
import com.selnolia.bean.simple.OrderInquiryListBean;
import com.selnolia.bean.simple.OrderInquiryListLineItemBean;
import com.selnolia.reference.apps.commerce.bean.LineItemPresentationBean;
import com.selnolia.reference.apps.orderMgmt.oil.bean.OrderInquiryListLineItemPresentationBean;
import com.selnolia.reference.apps.orderMgmt.oil.bean.OrderInquiryListPresentationBean;
import com.selnolia.test.WebHarness;
import com.selnolia.test.WebHarness.Call;

/** A cart line shipped to an address of its own (OILLineAddrChange): kept when whole, refused when the city is missing. */
public class OILLineAddrChangeTest {

  @Test
  public void lineShipAddressIsChangedWhenComplete() throws Exception {
    WebHarness.start();
    Map<String, Object> admin = new HashMap<>();
    WebHarness.login(admin, "enterpriseMgr", "admin", "admin123");
    String sku = "ADDR-" + CommerceTestData.RUN;
    String buyer = CommerceTestData.user("addrbuyer", CommerceTestData.customer("Addr Buyer", sku, 10), "Partner.User");
    String key = CommerceTestData.cart(admin, "enterpriseMgr", buyer, sku, "1");
    OrderInquiryListPresentationBean cart = (OrderInquiryListPresentationBean) WebHarness.get(admin, "enterpriseMgr",
        "cmd", "OILDataDisplay", "ShoppingCartKey", key).attrs.get("oilPBean");
    // The cart holds one SKU, so the first major product line is the line whose LineKey both posts
    // name and stored reads back.
    Long line = ((LineItemPresentationBean) cart.getMajorProductLineItems().get(0)).getInquiryListLineItem().getDataBean().getLineKey();

    // City and PostalCode are left out, so the assertions expect the command to return to its own
    // page with the line marked invalid rather than save a partial address.
    Call c = WebHarness.post(admin, "enterpriseMgr", "cmd", "OILLineAddrChange", "ShoppingCartKey", key, "LineKey", "" + line,
        "SupplierKey", "99", "SpecialInstructionsFlag", "on", "OrderLineItemIRdShipOrderAddress$$Address1", "1 Dock Road",
        "OrderLineItemIRdShipOrderAddress$$Country", "US");
    assertEquals("/jsp/orderMgmt/OILLineAddrChange.jsp", c.forwardedTo);
    assertFalse(((OrderInquiryListLineItemPresentationBean) c.attrs.get("oilLinePBean")).isValid());
    // stored reads the database, not the session, so a null address bean shows the refused post
    // persisted nothing.
    assertNull("not saved", stored(line).getOrderLineItemShipOrderAddressBean());

    // Same line and fields as before plus City and PostalCode. A valid form still forwards to the
    // same page, so only the stored city tells success from refusal.
    c = WebHarness.post(admin, "enterpriseMgr", "cmd", "OILLineAddrChange", "ShoppingCartKey", key, "LineKey", "" + line,
        "SupplierKey", "99", "SpecialInstructionsFlag", "on", "OrderLineItemIRdShipOrderAddress$$Address1", "1 Dock Road",
        "OrderLineItemIRdShipOrderAddress$$City", "Portsmouth", "OrderLineItemIRdShipOrderAddress$$PostalCode", "03801",
        "OrderLineItemIRdShipOrderAddress$$Country", "US");
    assertEquals("/jsp/orderMgmt/OILLineAddrChange.jsp", c.forwardedTo);
    assertEquals("Portsmouth", stored(line).getOrderLineItemShipOrderAddressBean().getCity());
  }

  /** Giving the cart to a user key that no user has fails instead of passing as done. */
  @Test
  public void ownerChangeToAMissingUserFails() throws Exception {
    WebHarness.start();
    Map<String, Object> admin = new HashMap<>();
    WebHarness.login(admin, "enterpriseMgr", "admin", "admin123");
    String sku = "OWN-" + CommerceTestData.RUN;
    String buyer = CommerceTestData.user("ownbuyer", CommerceTestData.customer("Own Buyer", sku, 10), "Partner.User");
    String key = CommerceTestData.cart(admin, "enterpriseMgr", buyer, sku, "1");
    // fail is inside the try, so it runs only if changeOwner returns normally. Its AssertionError
    // is not an InquiryListAPIException, so it escapes the catch and fails the test. The catch can
    // only match if WebHarness.during lets that exception through unwrapped.
    try {
      WebHarness.during(admin, "enterpriseMgr", () -> {
        DataContext dc = new DataContext();
        dc.disableAccessCheck();
        OrderInquiryListBean bean = new OrderInquiryListBean();
        bean.setShoppingCartKey(Long.valueOf(key));
        // The cart key is set before restore, which is given no where clause; getOwnedBy is then
        // read from the restored bean as the current owner passed to changeOwner.
        bean.restore(dc, null);
        IOrderInquiryList list = (IOrderInquiryList) OMWrapper.getObject(OrderInquiryList.class, bean);
        list.changeOwner(bean.getOwnedBy(), Long.valueOf(987654321L));
        return null;
      });
      fail("the owner change is refused");
    } catch (InquiryListAPIException expected) {
    }
  }

  /**
   * Reads a line bean by LineKey in a fresh DataContext with the access check off, independent of
   * which session the harness last used.
   */
  static OrderInquiryListLineItemBean stored(Long line) throws Exception {
    DataContext dc = new DataContext();
    dc.disableAccessCheck();
    OrderInquiryListLineItemBean b = new OrderInquiryListLineItemBean();
    b.restore(dc, QueryHelper.newWhereClause("LineKey", DsQueryOperators.EQUALS, line));
    return b;
  }
}
