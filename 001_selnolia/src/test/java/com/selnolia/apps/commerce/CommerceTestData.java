package com.selnolia.apps.commerce;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Map;

import com.selnolia.api.apps.profileMgr.userMgr.IUserMgrAPI;
import com.selnolia.api.authentication.PolicyCheckResult;
import com.selnolia.api.authentication.ThreadCredentialCollectionFactory;
import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.dataservices.DsQueryOperators;
import com.selnolia.api.dataservices.NoDataFoundException;
import com.selnolia.api.dataservices.QueryHelper;
import com.selnolia.api.dcm.entitlement.AccessControlFactory;
import com.selnolia.api.dcm.entitlement.Group;
import com.selnolia.api.dcm.entitlement.GroupContext;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.bean.simple.AuthenticationUserContactBean;
import com.selnolia.bean.simple.NodeXPartnerAssignmentBean;
import com.selnolia.bean.simple.PartnerBean;
import com.selnolia.bean.simple.PartnerProductEntitlementBean;
import com.selnolia.bean.simple.ProductEntitlementBean;
import com.selnolia.bean.simple.ProductEntitlementItemBean;
import com.selnolia.bean.simple.PriceLineBean;
import com.selnolia.bean.simple.PriceListBean;
import com.selnolia.bean.simple.ProductBean;
import com.selnolia.bean.simple.UserContactBean;
import com.selnolia.bean.simple.UserBean;
import com.selnolia.bean.simple.UserContactGroupBean;
import com.selnolia.bean.simple.UserPriceListBean;
import com.selnolia.dcm.authentication.User;
import com.selnolia.reference.authentication.AuthenticationUserImpl;
import com.selnolia.test.WebHarness;
import com.selnolia.test.WebHarness.Call;

/**
 * The data of the cart and order tests, stored as the program's partner and user managers store it: a
 * customer partner of the default storefront (root partner -1, as the partners its enterprise users
 * create) with its group, an account of the enterprise, an active price list (USD, customer
 * type 1) of released products assigned to it and entitling it to them, and its users (in the partner's group, under the
 * default user ACL, with a password). Names carry the run's time, so runs on one database do not
 * meet.
 */
public class CommerceTestData {

  public static final String RUN = Long.toString(System.currentTimeMillis() % 100000000L, 36).toUpperCase();
  public static final String PASSWORD = "Order-Pass1";

  static DataContext context() {
    DataContext dc = new DataContext();
    dc.disableAccessCheck();
    return dc;
  }

  /** A released, separately sellable product (one that exists, as the sample model's, is kept). */
  public static String product(String sku) throws Exception {
    ProductBean p = new ProductBean();
    try {
      p.restore(context(), QueryHelper.newWhereClause("ProductID", DsQueryOperators.EQUALS, sku));
      return sku;
    } catch (NoDataFoundException e) {
      // a new one
    }
    p.setProductID(sku);
    p.setName("Product " + sku);
    p.setProductSyncKey(0L);
    p.setProductStatusCode(2L);
    p.setComponentType(0L);
    p.setSellableFlag(1L);
    p.setServiceFlag(0L);
    p.setValidFlag(1L);
    p.setMinimumOrderQuantity(1L);
    p.setOwnedBy(1L);
    p.persist(context());
    return sku;
  }

  /**
   * A customer partner of the default storefront with its group, and its active USD price list of
   * new products (sku, list price, ...). Gives the partner key.
   */
  public static Long customer(String name, Object... skuPrices) throws Exception {
    PartnerBean p = new PartnerBean();
    p.generateKeys();
    p.setPartnerID(name + "-" + RUN);
    p.setPartnerName(name + " " + RUN);
    p.setLegalName(name + " " + RUN);
    p.setOrganizationType("CustomerPartner");
    p.setPartnerStatusCode(10L);
    p.setStorefrontKey(-1L);
    p.setOwnedBy(1L);
    p.setRootPartnerKey(-1L);
    p.persist(context());
    WebHarness.actAs("admin", "admin123");
    try {
      GroupContext groups = AccessControlFactory.getGroupContext(User.getCurrentUser(), true);
      Group group = groups.createNewRootGroup();
      group.setPartnerKey(p.getPartnerKey());
      group.setName(p.getPartnerName());
      group.setDescription("Group for partner: " + p.getPartnerName());
      group.setOwnedBy(1L);
      group.setCreatedBy(1L);
      group.setUpdatedBy(1L);
      groups.commitChanges();
    } finally {
      ThreadCredentialCollectionFactory.getInstance().setCollection(null);
    }

    // an account of the enterprise (node 99): its managers see its carts and orders
    NodeXPartnerAssignmentBean account = new NodeXPartnerAssignmentBean();
    account.setNodePartnerKey(99L);
    account.setAssignedPartnerKey(p.getPartnerKey());
    account.persist(context());

    PriceListBean pl = new PriceListBean();
    pl.generateKeys();
    pl.setName(name + " prices " + RUN);
    pl.setDescription(name);
    pl.setCurrencyCode("USD");
    pl.setVerticalKey(1L);
    pl.setSupplierKey(99L);
    pl.setPricingStatus(1L);
    pl.setStartDateActive(Timestamp.valueOf("2000-01-01 00:00:00"));
    pl.setEndDateActive(Timestamp.valueOf("2099-12-31 00:00:00"));
    pl.setStorefrontKey(-1L);
    pl.setOwnedBy(1L);
    pl.persist(context());
    UserPriceListBean a = new UserPriceListBean();
    a.setPartnerKey(p.getPartnerKey());
    a.setPriceListKey(pl.getPriceListKey());
    a.setAssignType(1L);
    a.setPricingStatus(1L);
    a.persist(context());
    // the partner is entitled to the products of its price list
    ProductEntitlementBean e = new ProductEntitlementBean();
    e.generateKeys();
    e.setName(name + " products " + RUN);
    e.setActiveStatus(1L);
    e.setSupplierKey(-1L);
    e.setStartDate(Timestamp.valueOf("2000-01-01 00:00:00"));
    e.setEndDate(Timestamp.valueOf("2099-12-31 00:00:00"));
    e.persist(context());
    ProductEntitlementItemBean ei = new ProductEntitlementItemBean();
    ei.setProductEntitlementKey(e.getProductEntitlementKey());
    ei.setSequenceId(1L);
    ei.setInclusionFlag(1L);
    ei.setSourceType(0L);
    ei.setProductEntitlementItemSourceKey(pl.getPriceListKey().toString());
    ei.persist(context());
    PartnerProductEntitlementBean pe = new PartnerProductEntitlementBean();
    pe.setPartnerKey(p.getPartnerKey());
    pe.setProductEntitlementKey(e.getProductEntitlementKey());
    pe.setSequenceId(1L);
    pe.setAssignType(1L);
    pe.persist(context());
    for (int i = 0; i < skuPrices.length; i += 2) {
      PriceLineBean l = new PriceLineBean();
      l.generateKeys();
      l.setPriceListKey(pl.getPriceListKey());
      l.setSKU(product((String) skuPrices[i]));
      l.setRuleType(0L);
      l.setUnitListPrice(new BigDecimal(skuPrices[i + 1].toString()));
      l.setDiscount(BigDecimal.ZERO);
      l.setPriceDifference(BigDecimal.ZERO);
      l.setPTypeCode(0L);
      l.setPricingStatus(1L);
      l.setOwnedBy(1L);
      l.persist(context());
    }
    return p.getPartnerKey();
  }

  /**
   * A cart that the enterprise user of the session makes for the customer user through the
   * workspace (NewCartAndView) and the cart page (AddLines: sku, quantity, ...). Gives its key.
   */
  public static String cart(Map<String, Object> session, String app, String targetLogin, String... skuQty) throws Exception {
    Call c = WebHarness.post(session, app, "cmd", "WorkspaceActiveOILListRequest", "Operation", "NewCartAndView",
        "Name", "Cart of " + targetLogin, "TargetUser", targetLogin);
    String key = c.redirect.substring(c.redirect.indexOf("ShoppingCartKey=") + "ShoppingCartKey=".length());
    String[] params = new String[6 + skuQty.length * 2];
    String[] head = {"cmd", "OILDataDisplay", "ShoppingCartKey", key, "Operation", "AddLines"};
    System.arraycopy(head, 0, params, 0, 6);
    for (int i = 0; i < skuQty.length; i += 2) {
      params[6 + 2 * i] = "AddSKU";
      params[7 + 2 * i] = skuQty[i];
      params[8 + 2 * i] = "AddQuantity";
      params[9 + 2 * i] = skuQty[i + 1];
    }
    WebHarness.post(session, app, params);
    return key;
  }

  /**
   * A user of the partner (roles e.g. "Partner.User") with the password PASSWORD. Gives the
   * login.
   */
  public static String user(String prefix, Long partnerKey, String roles) throws Exception {
    String login = prefix + Long.toString(System.nanoTime(), 36);
    WebHarness.actAs("admin", "admin123");
    try {
      UserContactBean user = (UserContactBean) OMWrapper.getObject(UserContactBean.class);
      user.setUserLogin(login);
      user.setUserType("PartnerUser");
      user.setRoles(roles);
      user.setPartnerKey(partnerKey);
      user.setTempRootPartnerKey(-1L);
      user.setStorefrontKey(-1L);
      user.setUserStatusCode(10L);
      user.setLocaleName("en_US");
      user.setFirstName("Buyer");
      user.setLastName(login);
      user.setEmailAddress(login + "@127.0.0.1");
      user.setNewPasswordFlag("No");
      user.generateKeys();
      user.setOwnedBy(1L);
      UserContactGroupBean group = (UserContactGroupBean) OMWrapper.getObject(UserContactGroupBean.class);
      group.setGroupKey(AccessControlFactory.getGroupContext(User.getCurrentUser()).findGroupByPartnerKey(partnerKey).getGroupKey());
      user.addUserContactGroup(group);
      AccessControlFactory.getACLBuilder().attachACL(1, user, AccessControlFactory.getAccessControlListByName("Default User ACL"), false);
      user.persist(context());

      IUserMgrAPI userMgr = (IUserMgrAPI) OMWrapper.getObject(IUserMgrAPI.class);
      AuthenticationUserContactBean aucb = (AuthenticationUserContactBean) OMWrapper.getObject(AuthenticationUserContactBean.class);
      aucb.restore(context(), QueryHelper.newWhereClause("UserKey", DsQueryOperators.EQUALS, user.getUserKey()));
      aucb.setNameSpace(userMgr.getAuthenticationNamespaceForUser(user));
      aucb.setIdentityKey(user.getUserKey());
      AuthenticationUserImpl authUser = new AuthenticationUserImpl(aucb, true);
      authUser.setUserKey(user.getUserKey());
      authUser.setPassword(PASSWORD);
      authUser.setEmailAddress(user.getEmailAddress());
      PolicyCheckResult result = authUser.save();
      if (result.hasError()) {
        throw new IllegalStateException("User " + login + " refused: " + result.getResultString());
      }
      // the user owns its row, and belongs to the storefront's root partner (User holds these writable)
      UserBean row = (UserBean) OMWrapper.getObject(UserBean.class);
      row.restore(context(), QueryHelper.newWhereClause("UserKey", DsQueryOperators.EQUALS, user.getUserKey()));
      row.setRootPartnerKey(-1L);
      row.setOwnedBy(user.getUserKey());
      row.persist(context());
      return login;
    } finally {
      ThreadCredentialCollectionFactory.getInstance().setCollection(null);
    }
  }
}
