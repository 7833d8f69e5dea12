/*
 * Exercises service contracts through enterpriseMgr commands and an ERP update message. The class
 * setup logs in an administrator and creates one buyer. contract() turns a cart of a given owner
 * into a contract, and stored() rereads a contract by cart key so each step can check what was
 * persisted. The first test moves a contract from 20 to 40 on its page and from 40 to 50 by ERP
 * message, and checks the owner's mail. The second creates a contract by ordering a product tied
 * to a maintenance model. The third deactivates an owner and hands the contract to user key 1.
 */
package com.selnolia.reference.apps.serviceContracts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.HashMap;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import com.selnolia.api.apps.commerce.CommerceUtils;
import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.dataservices.DsQueryOperators;
import com.selnolia.api.dataservices.QueryHelper;
import com.selnolia.apps.commerce.CommerceTestData;
import com.selnolia.reference.apps.mktMgr.MailServer;
import com.selnolia.bean.simple.ModelBean;
import com.selnolia.bean.simple.OrderBean;
import com.selnolia.bean.simple.OrderLineItemBean;
import com.selnolia.bean.simple.ProductBean;
import com.selnolia.bean.simple.ServiceContractBean;
import com.selnolia.bean.simple.ServiceContractStatusUpdateBean;
import com.selnolia.bean.simple.UserBean;
import com.selnolia.bean.simple.UserListBean;
import com.selnolia.reference.apps.commerce.bean.DataListPresentation;
import com.selnolia.reference.apps.orderMgmt.orders.bean.OrderPresentationBean;
import com.selnolia.reference.apps.serviceContracts.bean.ServiceContractPresentationBean;
import com.selnolia.test.WebHarness;
import com.selnolia.test.WebHarness.Call;

/**
 * Service contracts (list type 120), made from an order of a service product, awaiting their
 * order's shipment: listed in the contracts
 * workspace, moved on from their page and by the ERP's status message (posted to the program),
 * and, when their owner is deleted, offered for recovery, shown in recovery mode and given to
 * another owner.
 */
public class ServiceContractJobTest {

  /**
   * The buyer's customer record and every cart that contract() builds use this SKU.
   */
  static final String SKU = "SC-" + CommerceTestData.RUN;
  static Map<String, Object> admin = new HashMap<>();
  static String buyer;

  @BeforeClass
  public static void data() throws Exception {
    WebHarness.start();
    WebHarness.login(admin, "enterpriseMgr", "admin", "admin123");
    buyer = CommerceTestData.user("scbuyer", CommerceTestData.customer("Contract Buyer", SKU, 70), "Partner.User");
  }

  /**
   * Each call builds a new DataContext with access checks off; the helpers take one per operation
   * instead of sharing one.
   */
  static DataContext context() {
    DataContext dc = new DataContext();
    dc.disableAccessCheck();
    return dc;
  }

  /** A cart of the user turned into a contract awaiting shipment (as made from an order line); gives its key. */
  static Long contract(String owner) throws Exception {
    // The administrator's session builds a one-unit cart of SKU for the owner. The same key later
    // finds the contract, because stored() restores by ShoppingCartKey.
    Long key = Long.valueOf(CommerceTestData.cart(admin, "enterpriseMgr", owner, SKU, "1"));
    ServiceContractBean c = stored(key);
    // Cart type 120 and status 20 are written back onto the same row, so the cart becomes a
    // contract awaiting shipment, the state the first test starts from.
    c.setCartType(120L);
    c.setServiceContractStatus(20L);
    c.persist(context());
    return key;
  }

  /**
   * Each call rereads the row whose ShoppingCartKey equals the key, so assertions made after a
   * request see what that request stored.
   */
  static ServiceContractBean stored(Long key) throws Exception {
    ServiceContractBean c = new ServiceContractBean();
    c.restore(context(), QueryHelper.newWhereClause("ShoppingCartKey", DsQueryOperators.EQUALS, key));
    return c;
  }

  /**
   * Collects each row's getShoppingCartKey by reflection, so any row type with that method works,
   * and tells whether the key is among them.
   */
  static boolean listed(Call c, Long key) throws Exception {
    java.util.List<Object> keys = new java.util.ArrayList<>();
    for (java.util.Iterator it = ((DataListPresentation) c.attrs.get("workspaceLists")).getIterator(); it.hasNext();) {
      Object row = it.next();
      keys.add(row.getClass().getMethod("getShoppingCartKey").invoke(row));
    }
    return keys.contains(key);
  }

  @Test
  public void contractIsListedShownAndMovedOnByUserAndERP() throws Exception {
    Long key = contract(buyer);
    // Started before any status change so that the notification sent after the ERP update is
    // captured.
    MailServer mail = new MailServer();
    // Without parameters the workspace display already lists the new contract.
    Call c = WebHarness.get(admin, "enterpriseMgr", "cmd", "ServiceContractWorkspaceDisplay");
    assertEquals("/jsp/serviceContracts/ServiceContractWorkspace.jsp", c.forwardedTo);
    assertTrue("listed", listed(c, key));

    // Input 40 without a HistoryComment must throw and leave the status at 20. The fail call
    // throws an AssertionError, which is not an Exception, so the catch does not swallow it.
    try {
      WebHarness.post(admin, "enterpriseMgr", "cmd", "ServiceContractDisplay", "ShoppingCartKey", "" + key,
          "Operation", "PerformInput", "InputCode", "40");
      fail("no history comment");
    } catch (Exception e) {
      assertEquals(Long.valueOf(20), stored(key).getServiceContractStatus());
    }
    // The same input with a history comment succeeds: this contract's page is shown again and the
    // stored status becomes 40.
    c = WebHarness.post(admin, "enterpriseMgr", "cmd", "ServiceContractDisplay", "ShoppingCartKey", "" + key,
        "Operation", "PerformInput", "InputCode", "40", "HistoryComment", "shipped data in");
    assertEquals("/jsp/serviceContracts/ServiceContractDataDisplay.jsp", c.forwardedTo);
    assertEquals(key, ((ServiceContractPresentationBean) c.attrs.get("serviceContractPresentationBean")).getDataBean().getShoppingCartKey());
    assertEquals("Data Complete", Long.valueOf(40), stored(key).getServiceContractStatus());

    // The message carries the cart key, input code 50 and the input name. After it is posted under
    // the ServiceContractUpdateFromERPRequest type, the status is 50 and at least one mail went to
    // the buyer.
    ServiceContractStatusUpdateBean update = new ServiceContractStatusUpdateBean();
    update.setShoppingCartKey(key);
    update.setServiceContractStatusInputCode(50L);
    update.setServiceContractStatusInput("Activate");
    WebHarness.postBeans("ServiceContractUpdateFromERPRequest", update);
    assertEquals("Active", Long.valueOf(50), stored(key).getServiceContractStatus());
    assertTrue("the owner is told", mail.containing(buyer + "@127.0.0.1").size() > 0);
    mail.stop();
  }

  /**
   * An order of a service product (its maintenance model: the sample model PC, whose product PC-100
   * the buyer's price list prices) makes a contract of the order's line.
   */
  @Test
  public void orderOfAServiceProductMakesAContract() throws Exception {
    // A separate SKU and buyer keep this order apart from the contracts built from SKU.
    String sku = "SCP-" + CommerceTestData.RUN;
    String who = CommerceTestData.user("scpbuyer", CommerceTestData.customer("Service Buyer", sku, 90, "PC-100", 500), "Partner.User");
    ModelBean model = new ModelBean();
    model.setName("PC " + CommerceTestData.RUN);
    // The model points at the PC file. The product found by its ProductID is then linked to this
    // model, and the test expects ordering it to create a contract.
    model.setXMLFilePath("PC");
    model.persist(context());
    ProductBean product = new ProductBean();
    product.restore(context(), QueryHelper.newWhereClause("ProductID", DsQueryOperators.EQUALS, sku));
    product.setServiceMaintenanceModelKey(model.getModelKey());
    product.persist(context());

    // Orders a one-unit cart of the service product and checks for no failed orders before reading
    // the order.
    Call c = WebHarness.post(admin, "enterpriseMgr", "cmd", "OrderPlace", "ShoppingCartKey",
        CommerceTestData.cart(admin, "enterpriseMgr", who, sku, "1"));
    assertEquals("[]", String.valueOf(c.attrs.get("failedOrdersList")));
    OrderBean order = new OrderBean();
    // The order is found through the first presentation bean's cart key. Its first line's
    // ServiceContractKey names the contract, which must be stored with cart type 120.
    order.restore(context(), QueryHelper.newWhereClause("ShoppingCartKey", DsQueryOperators.EQUALS,
        ((OrderPresentationBean) ((java.util.List) c.attrs.get("orderPBeanList")).get(0)).getRdOrder().getShoppingCartKey()));
    Long contract = ((OrderLineItemBean) order.getOrderLineItemIterator().next()).getServiceContractKey();
    assertEquals(Long.valueOf(120), stored(contract).getCartType());
  }

  @Test
  public void contractsOfDeletedUsersAreRecovered() throws Exception {
    String gone = CommerceTestData.user("scgone", 99L, "Enterprise.User");
    Long key = contract(gone);
    UserBean u = new UserBean();
    u.restore(context(), QueryHelper.newWhereClause("UserLogin", DsQueryOperators.EQUALS, gone));
    // Setting ActiveFlag to N is how the test deletes the owner.
    u.setActiveFlag("N");
    u.persist(context());

    // With BelongToDeletedUser=true the workspace offers the owners whose contracts can be
    // recovered, and the deactivated user's key must be among them.
    Call c = WebHarness.get(admin, "enterpriseMgr", "cmd", "ServiceContractWorkspaceDisplay", "BelongToDeletedUser", "true");
    assertTrue("its owner is offered", CommerceUtils.getUserKeys((UserListBean) c.attrs.get("abandonedUserList")).contains(u.getUserKey()));
    // Opening the contract through ServiceContractRecovery forwards to the recovery page with
    // recoveryMode TRUE.
    c = WebHarness.get(admin, "enterpriseMgr", "cmd", "ServiceContractRecovery", "ShoppingCartKey", "" + key);
    assertEquals("/jsp/serviceContracts/ServiceContractRecovery.jsp", c.forwardedTo);
    assertEquals(Boolean.TRUE, c.attrs.get("recoveryMode"));

    // RecoverList hands the checked contract to the user key in newOwner. A contract is checked by
    // a field Checkbox<key> whose value is the key. Here newOwner is 1, which the stored OwnedBy
    // then shows.
    WebHarness.post(admin, "enterpriseMgr", "cmd", "ServiceContractWorkspaceDisplay", "BelongToDeletedUser", "true",
        "Operation", "RecoverList", "newOwner", "1", "Checkbox" + key, "" + key);
    assertEquals(Long.valueOf(1), stored(key).getOwnedBy());
  }
}
