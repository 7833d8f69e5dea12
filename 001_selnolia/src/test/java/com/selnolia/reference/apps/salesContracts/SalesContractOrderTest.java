package com.selnolia.reference.apps.salesContracts;

import static org.junit.Assert.assertEquals;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import com.selnolia.api.apps.commerce.CommerceAPI;
import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.dataservices.QueryHelper;
import com.selnolia.apps.commerce.CommerceTestData;
import com.selnolia.bean.simple.SalesContractBean;
import com.selnolia.bean.simple.SalesContractLineItemBean;
import com.selnolia.test.WebHarness;
import com.selnolia.test.WebHarness.Call;

/** An order placed from an active sales contract counts against the contract's quantities (SalesContractOrderEventHandler). */
public class SalesContractOrderTest {

  @Test
  public void orderedQuantitiesAreKeptOnTheContract() throws Exception {
    WebHarness.start();
    Map<String, Object> admin = new HashMap<>();
    WebHarness.login(admin, "enterpriseMgr", "admin", "admin123");
    String sku = "SLC-" + CommerceTestData.RUN;
    String buyer = CommerceTestData.user("slcbuyer", CommerceTestData.customer("Contract Buyer", sku, 12), "Partner.User");
    Long contract = Long.valueOf(CommerceTestData.cart(admin, "enterpriseMgr", buyer, sku, "10"));
    DataContext dc = new DataContext();
    dc.disableAccessCheck();
    SalesContractBean c = new SalesContractBean();
    c.restore(dc, QueryHelper.newWhereClause("ShoppingCartKey", 3, contract));
    c.setCartType(40L);
    c.setSalesContractStatus(10L);
    c.persist(dc);

    Long cart = WebHarness.during(admin, "enterpriseMgr",
        () -> CommerceAPI.getFactory(40).getInquiryList(contract, false).copyContentsToNewList("Order of " + sku, 100).getKey());
    Call o = WebHarness.post(admin, "enterpriseMgr", "cmd", "OrderPlace", "ShoppingCartKey", "" + cart);
    assertEquals("[]", String.valueOf(o.attrs.get("failedOrdersList")));

    c.restore(dc, QueryHelper.newWhereClause("ShoppingCartKey", 3, contract));
    SalesContractLineItemBean line = (SalesContractLineItemBean) c.getLineItemIterator().next();
    assertEquals(Long.valueOf(10), line.getOrderedQuantity());
  }
}
