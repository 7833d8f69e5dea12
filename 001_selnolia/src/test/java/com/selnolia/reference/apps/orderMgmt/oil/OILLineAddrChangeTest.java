package com.selnolia.reference.apps.orderMgmt.oil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.dataservices.DsQueryOperators;
import com.selnolia.api.dataservices.QueryHelper;
import com.selnolia.apps.commerce.CommerceTestData;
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
    Long line = ((LineItemPresentationBean) cart.getMajorProductLineItems().get(0)).getInquiryListLineItem().getDataBean().getLineKey();

    Call c = WebHarness.post(admin, "enterpriseMgr", "cmd", "OILLineAddrChange", "ShoppingCartKey", key, "LineKey", "" + line,
        "SupplierKey", "99", "SpecialInstructionsFlag", "on", "OrderLineItemIRdShipOrderAddress$$Address1", "1 Dock Road",
        "OrderLineItemIRdShipOrderAddress$$Country", "US");
    assertEquals("/jsp/orderMgmt/OILLineAddrChange.jsp", c.forwardedTo);
    assertFalse(((OrderInquiryListLineItemPresentationBean) c.attrs.get("oilLinePBean")).isValid());
    assertNull("not saved", stored(line).getOrderLineItemShipOrderAddressBean());

    c = WebHarness.post(admin, "enterpriseMgr", "cmd", "OILLineAddrChange", "ShoppingCartKey", key, "LineKey", "" + line,
        "SupplierKey", "99", "SpecialInstructionsFlag", "on", "OrderLineItemIRdShipOrderAddress$$Address1", "1 Dock Road",
        "OrderLineItemIRdShipOrderAddress$$City", "Portsmouth", "OrderLineItemIRdShipOrderAddress$$PostalCode", "03801",
        "OrderLineItemIRdShipOrderAddress$$Country", "US");
    assertEquals("/jsp/orderMgmt/OILLineAddrChange.jsp", c.forwardedTo);
    assertEquals("Portsmouth", stored(line).getOrderLineItemShipOrderAddressBean().getCity());
  }

  static OrderInquiryListLineItemBean stored(Long line) throws Exception {
    DataContext dc = new DataContext();
    dc.disableAccessCheck();
    OrderInquiryListLineItemBean b = new OrderInquiryListLineItemBean();
    b.restore(dc, QueryHelper.newWhereClause("LineKey", DsQueryOperators.EQUALS, line));
    return b;
  }
}
