/*
 * Turns a buyer's ten-unit cart into a sales contract row (cart type 40, status 10). It copies the
 * contract's contents into a new list through factory 40 and places that list with OrderPlace as
 * admin. The first test expects the contract line's ordered quantity to be 10 after the order. The
 * second deletes the order's only line and runs SalesContractOrderHandler directly, with the order
 * and its state before the change, and expects 0. Both tests repeat the same setup inline.
 */
package com.selnolia.reference.apps.salesContracts;

import static org.junit.Assert.assertEquals;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import com.selnolia.api.apps.commerce.CommerceAPI;
import com.selnolia.api.apps.orderMgmt.orders.IOrder;
import com.selnolia.api.apps.orderMgmt.orders.OrderChangeEvent;
import com.selnolia.api.apps.orderMgmt.orders.OrdersAPI;
import com.selnolia.api.apps.salesContracts.ISalesContract;
import com.selnolia.api.apps.salesContracts.ISalesContractLineItem;
import com.selnolia.api.appservices.stateMachine.IInput;
import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.dataservices.DsQueryOperators;
import com.selnolia.api.dataservices.QueryHelper;
import com.selnolia.apps.commerce.CommerceTestData;
import com.selnolia.apps.salesContracts.bizAPI.SalesContractOrderHandler;
import com.selnolia.bean.simple.IRdOrder;
import com.selnolia.bean.simple.OrderLineItemBean;
import com.selnolia.bean.simple.SalesContractBean;
import com.selnolia.bean.simple.SalesContractLineItemBean;
import com.selnolia.reference.apps.orderMgmt.orders.bean.OrderPresentationBean;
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
    // The quantity 10 here is the ordered quantity the contract line is expected to show.
    Long contract = Long.valueOf(CommerceTestData.cart(admin, "enterpriseMgr", buyer, sku, "10"));
    DataContext dc = new DataContext();
    dc.disableAccessCheck();
    SalesContractBean c = new SalesContractBean();
    c.restore(dc, QueryHelper.newWhereClause("ShoppingCartKey", DsQueryOperators.EQUALS, contract));
    // 40 matches the factory number used below to read this row back as the contract list.
    c.setCartType(40L);
    c.setSalesContractStatus(10L);
    c.persist(dc);

    Long cart = WebHarness.during(admin, "enterpriseMgr",
        () -> CommerceAPI.getFactory(40).getInquiryList(contract, false).copyContentsToNewList("Order of " + sku, 100).getKey());
    Call o = WebHarness.post(admin, "enterpriseMgr", "cmd", "OrderPlace", "ShoppingCartKey", "" + cart);
    // An empty failed list prints as "[]".
    assertEquals("[]", String.valueOf(o.attrs.get("failedOrdersList")));

    // Restoring again reloads the contract after the order; its first line is the only line the
    // cart had.
    c.restore(dc, QueryHelper.newWhereClause("ShoppingCartKey", DsQueryOperators.EQUALS, contract));
    SalesContractLineItemBean line = (SalesContractLineItemBean) c.getLineItemIterator().next();
    assertEquals(Long.valueOf(10), line.getOrderedQuantity());
  }

  @Test
  public void aLineRemovedByAnOrderChangeIsTakenOffTheContract() throws Exception {
    WebHarness.start();
    Map<String, Object> admin = new HashMap<>();
    WebHarness.login(admin, "enterpriseMgr", "admin", "admin123");
    String sku = "SLR-" + CommerceTestData.RUN;
    String buyer = CommerceTestData.user("slrbuyer", CommerceTestData.customer("Contract Changer", sku, 12), "Partner.User");
    Long contract = Long.valueOf(CommerceTestData.cart(admin, "enterpriseMgr", buyer, sku, "10"));
    DataContext dc = new DataContext();
    dc.disableAccessCheck();
    SalesContractBean c = new SalesContractBean();
    c.restore(dc, QueryHelper.newWhereClause("ShoppingCartKey", DsQueryOperators.EQUALS, contract));
    c.setCartType(40L);
    c.setSalesContractStatus(10L);
    c.persist(dc);

    Long cart = WebHarness.during(admin, "enterpriseMgr",
        () -> CommerceAPI.getFactory(40).getInquiryList(contract, false).copyContentsToNewList("Order of " + sku, 100).getKey());
    Call o = WebHarness.post(admin, "enterpriseMgr", "cmd", "OrderPlace", "ShoppingCartKey", "" + cart);
    assertEquals("[]", String.valueOf(o.attrs.get("failedOrdersList")));
    Long orderKey = ((OrderPresentationBean) ((List) o.attrs.get("orderPBeanList")).get(0)).getRdOrder().getShoppingCartKey();

    // the order's only line is removed and the change is applied to the contract
    Long ordered = WebHarness.during(admin, "enterpriseMgr", () -> {
      // before and order come from separate calls: before supplies the line key and is passed as
      // the order's state before the change, while order has its line deleted.
      IRdOrder before = (IRdOrder) OrdersAPI.getFactory().getOrderFromDB(orderKey, false).getDataBean();
      IOrder order = OrdersAPI.getFactory().getOrderFromDB(orderKey, false);
      order.deleteLineItems(new Long[] {((OrderLineItemBean) before.getLineItemIterator().next()).getLineKey()});
      ISalesContract sc = (ISalesContract) CommerceAPI.getFactory(40).getInquiryList(contract, false);
      // The same table holds the order, its before state and the event, and is also passed into
      // the event. The IInput proxy returns null for every method.
      Hashtable ht = new Hashtable();
      ht.put(SalesContractOrderHandler.ORDER_OBJECT, order);
      ht.put(SalesContractOrderHandler.ORDER_OBJECT_BEFORE_CHANGES, before);
      ht.put(SalesContractOrderHandler.ORDER_EVENT,
          new OrderChangeEvent("OrderChange", WebHarness.proxy(IInput.class, (p, m, a) -> null), order, null, null, ht));
      // The handler gets the contract list directly, with null for its first and third arguments.
      new SalesContractOrderHandler().performInputAction(null, sc, null, ht);
      // The ordered quantity is read from the contract list the handler worked on: 10 was ordered,
      // and the line removed should bring it back to 0.
      return ((SalesContractLineItemBean) ((ISalesContractLineItem) sc.getAllLineItems().next()).getDataBean()).getOrderedQuantity();
    });
    assertEquals(Long.valueOf(0), ordered);
  }
}
