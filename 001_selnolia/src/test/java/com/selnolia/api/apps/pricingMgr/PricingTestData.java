package com.selnolia.api.apps.pricingMgr;

import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Vector;

import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.dataservices.DsLookupHelper;
import com.selnolia.api.dataservices.DsQueryOperators;
import com.selnolia.api.dataservices.ICodeAndStringLookUpObject;
import com.selnolia.bean.simple.DataServicesLookupHelperBean;
import com.selnolia.bean.simple.PartnerBean;
import com.selnolia.bean.simple.PricingCartActionBean;
import com.selnolia.bean.simple.PricingCartRuleBean;
import com.selnolia.bean.simple.PricingCartRuleContentBean;
import com.selnolia.bean.simple.PriceLineBean;
import com.selnolia.bean.simple.PriceListBean;
import com.selnolia.bean.simple.PricingRuleBean;
import com.selnolia.bean.simple.PricingRuleOptionBean;
import com.selnolia.bean.simple.PricingRuleSetBean;
import com.selnolia.bean.simple.UserContactBean;
import com.selnolia.bean.simple.UserPriceListBean;
import com.selnolia.apps.pricingMgr.pmSelnolia.core.PricingRuleEngine;
import com.selnolia.dataservices.DataManager;

/**
 * The pricing data of the pricing tests, made through the data objects: currency and customer
 * type lookups, partners, price lists assigned to partners and their price lines. Names carry
 * the run's time, so runs on one database do not meet.
 */
public class PricingTestData {

  public static final String RUN = Long.toString(System.currentTimeMillis() % 100000000L, 36).toUpperCase();

  public static final Timestamp PAST = Timestamp.valueOf("2000-01-01 00:00:00");
  public static final Timestamp FUTURE = Timestamp.valueOf("2099-12-31 00:00:00");

  public static DataContext context() {
    DataContext dc = new DataContext();
    dc.disableAccessCheck();
    return dc;
  }

  /**
   * The code of the lookup (Currency, CustomerType) with the description; made when missing, with
   * the wanted code when that one is free. The lookups are read once at the program's start: a
   * lookup made here is loaded as they are.
   */
  public static synchronized long lookup(String type, String description, long wanted) throws Exception {
    ICodeAndStringLookUpObject found = DsLookupHelper.getInstance().getLookUpCodeObject(type, description);
    if (found != null) {
      return found.getLookUpCode();
    }
    long code = wanted;
    while (DsLookupHelper.getInstance().getLookUpDescriptionObject(type, code) != null) {
      code++;
    }
    DataServicesLookupHelperBean bean = new DataServicesLookupHelperBean();
    bean.setLocale("en_US");
    bean.setLookupType(type);
    bean.setLookupCode(code);
    bean.setDescription(description);
    bean.persist(context());
    Object helper = DataManager.getDM().getLookUpHelper();
    Method init = helper.getClass().getDeclaredMethod("initialize");
    init.setAccessible(true);
    init.invoke(helper);
    return code;
  }

  public static long usd() throws Exception {
    return lookup("Currency", "USD", 1);
  }

  public static long retail() throws Exception {
    return lookup("CustomerType", "Retail", 1);
  }

  /** A partner (customer organization) of the default storefront. */
  public static Long partner(String name) throws Exception {
    PartnerBean p = new PartnerBean();
    p.generateKeys();
    p.setPartnerID(name + "-" + RUN);
    p.setPartnerName(name + " " + RUN);
    p.setLegalName(name + " " + RUN);
    p.setOrganizationType("CustomerPartner");
    p.setPartnerStatusCode(10L);
    p.setStorefrontKey(-1L);
    p.setOwnedBy(1L);
    p.persist(context());
    p.setRootPartnerKey(p.getPartnerKey());
    p.persist(context());
    return p.getPartnerKey();
  }

  /** A user of the partner, with the login. */
  public static Long user(String login, Long partner) throws Exception {
    UserContactBean u = new UserContactBean();
    u.setUserLogin(login);
    u.setFirstName("PRE");
    u.setLastName(login);
    u.setPartnerKey(partner);
    u.setPartnerStatusCode(10L);
    u.setUserStatusCode(10L);
    u.setUserType("PartnerUser");
    u.setLocaleName("en_US");
    u.setStorefrontKey(-1L);
    u.setOwnedBy(1L);
    u.persist(context());
    return u.getUserKey();
  }

  /** An active price list (currency, customer type, supplier) assigned to the partner. */
  public static Long priceList(String name, String currency, long vertical, Long supplier, Long partner) throws Exception {
    PriceListBean pl = new PriceListBean();
    pl.generateKeys();
    pl.setName(name + " " + RUN);
    pl.setDescription(name);
    pl.setCurrencyCode(currency);
    pl.setVerticalKey(vertical);
    pl.setSupplierKey(supplier);
    pl.setPricingStatus(PricingEngineConstants.PRICING_ACTIVE);
    pl.setStartDateActive(PAST);
    pl.setEndDateActive(FUTURE);
    pl.setStorefrontKey(-1L);
    pl.setOwnedBy(1L);
    pl.persist(context());
    if (partner != null) {
      assign(pl.getPriceListKey(), partner);
    }
    return pl.getPriceListKey();
  }

  public static void assign(Long priceList, Long partner) throws Exception {
    UserPriceListBean a = new UserPriceListBean();
    a.setPartnerKey(partner);
    a.setPriceListKey(priceList);
    a.setAssignType(PricingEngineConstants.DIRECT);
    a.setPricingStatus(PricingEngineConstants.PRICING_ACTIVE);
    a.persist(context());
  }

  /**
   * A price line: rule type 0 primary (list price, percent discount, absolute difference), 1
   * quantity tier (from, to), 2 conditional (rule, option).
   */
  public static PriceLineBean line(Long priceList, String sku, int ruleType, double listPrice, double discount,
      double difference) throws Exception {
    PriceLineBean l = new PriceLineBean();
    l.generateKeys();
    l.setPriceListKey(priceList);
    l.setSKU(sku);
    l.setRuleType((long) ruleType);
    l.setUnitListPrice(BigDecimal.valueOf(listPrice));
    l.setDiscount(BigDecimal.valueOf(discount));
    l.setPriceDifference(BigDecimal.valueOf(difference));
    l.setPTypeCode(0L);
    l.setPricingStatus(PricingEngineConstants.PRICING_ACTIVE);
    l.setOwnedBy(1L);
    l.persist(context());
    return l;
  }

  /**
   * A conditional pricing rule on a partner attribute with its options (option key i+1 has the
   * i-th value). The rules are read once at the program's start: one made here is read as they
   * are.
   */
  public static long conditionRule(String attribute, String... values) throws Exception {
    long ruleKey = 100000 + (System.nanoTime() / 1000) % 800000;
    PricingRuleSetBean set = new PricingRuleSetBean();
    set.setRuleKey(ruleKey);
    set.persist(context());
    PricingRuleBean rule = new PricingRuleBean();
    rule.setRuleKey(ruleKey);
    rule.setAttributeName(attribute);
    rule.setDescription(attribute + " " + RUN);
    rule.persist(context());
    for (int i = 0; i < values.length; i++) {
      PricingRuleOptionBean option = new PricingRuleOptionBean();
      option.setPricingRuleKey(rule.getPricingRuleKey());
      option.setOptionKey((long) i + 1);
      option.setOptionValue(values[i]);
      option.persist(context());
    }
    java.lang.reflect.Field instance = PricingRuleEngine.class.getDeclaredField("instance");
    instance.setAccessible(true);
    instance.set(null, null);
    return ruleKey;
  }

  /**
   * A cart pricing rule (a coupon when couponID is given): type 10 cart contents, 20 cart total,
   * 50 item quantity; category 10 pricing, 20 shipping. It is in effect for the next ten minutes
   * and only for carts of the customer type.
   */
  public static PricingCartRuleBean cartRule(String name, String couponID, long type, long category, String targetSku,
      boolean exclusive, Long customerType) throws Exception {
    PricingCartRuleBean r = new PricingCartRuleBean();
    r.setRuleName(name + " " + RUN);
    r.setRuleDescription(name);
    r.setCouponID(couponID);
    r.setRuleType(type);
    r.setRuleCategory(category);
    r.setTargetSku(targetSku);
    r.setSkuOperatorCode(10L);
    r.setExclusivityFlag(exclusive);
    r.setEnabledFlag("true");
    r.setCustomerTypeCode(customerType);
    r.setStartDate(new Timestamp(System.currentTimeMillis() - 86400000L));
    r.setEndDate(new Timestamp(System.currentTimeMillis() + 600000L));
    r.persist(context());
    return r;
  }

  /**
   * A tier of a cart rule: apply type 10 one unit, 20 the line, 30 every match; the amount is
   * negative for a reduction (a percentage unless absolute), from the cart total or quantity.
   */
  public static void cartAction(PricingCartRuleBean rule, long applyType, double amount, boolean absolute,
      boolean flatFee, double cartTotal, long quantity) throws Exception {
    PricingCartActionBean a = new PricingCartActionBean();
    a.setPricingRuleKey(rule.getPricingRuleKey());
    a.setApplyTypeCode(applyType);
    a.setDiscountAmount(BigDecimal.valueOf(amount));
    a.setIsAbsolute(absolute);
    a.setIsFlatFee(flatFee);
    a.setCartTotalPrice(BigDecimal.valueOf(cartTotal));
    a.setSkuTotalQty(quantity);
    a.persist(context());
  }

  /** A SKU a cart contents rule requires, in the quantity. */
  public static void cartContent(PricingCartRuleBean rule, String sku, long quantity) throws Exception {
    PricingCartRuleContentBean c = new PricingCartRuleContentBean();
    c.setPricingRuleKey(rule.getPricingRuleKey());
    c.setSKU(sku);
    c.setQuantity(quantity);
    c.persist(context());
  }

  /** Ends the cart rules of the test (made for carts of the customer type). */
  public static void disableCartRules(Long customerType) throws Exception {
    com.selnolia.bean.simple.PricingCartRuleListBean rules = new com.selnolia.bean.simple.PricingCartRuleListBean();
    DataContext dc = context();
    dc.setMaxResults(-1);
    dc.setNumPerPage(-1);
    rules.restore(dc, com.selnolia.api.dataservices.QueryHelper.newWhereClause("CustomerTypeCode", DsQueryOperators.EQUALS, customerType));
    for (java.util.Iterator it = rules.getIterator(); it.hasNext();) {
      PricingCartRuleBean r = (PricingCartRuleBean) it.next();
      r.setEnabledFlag("false");
      r.persist(context());
    }
  }

  /**
   * Catalog products of the SKUs, and the partner's entitlement to the products of the price list
   * (supplier 99), as the catalog's product entitlement reads them.
   */
  public static void entitle(Long partner, Long priceList, String... skus) throws Exception {
    for (String sku : skus) {
      com.selnolia.bean.simple.ProductBean p = new com.selnolia.bean.simple.ProductBean();
      p.setProductID(sku);
      p.setLocale("en_US");
      p.setName(sku);
      p.setSellableFlag(1L);
      p.setOwnedBy(1L);
      p.persist(context());
    }
    com.selnolia.bean.simple.ProductEntitlementBean e = new com.selnolia.bean.simple.ProductEntitlementBean();
    e.setName("PRE entitlement " + RUN);
    e.setActiveStatus(1L);
    e.setStartDate(PAST);
    e.setEndDate(FUTURE);
    e.setSupplierKey(99L);
    e.persist(context());
    com.selnolia.bean.simple.ProductEntitlementItemBean i = new com.selnolia.bean.simple.ProductEntitlementItemBean();
    i.setProductEntitlementKey(e.getProductEntitlementKey());
    i.setSequenceId(1L);
    i.setInclusionFlag(1L);
    i.setSourceType(0L);
    i.setProductEntitlementItemSourceKey(priceList.toString());
    i.persist(context());
    com.selnolia.bean.simple.PartnerProductEntitlementBean a = new com.selnolia.bean.simple.PartnerProductEntitlementBean();
    a.setPartnerKey(partner);
    a.setProductEntitlementKey(e.getProductEntitlementKey());
    a.setSequenceId(1L);
    a.setAssignType(1L);
    a.persist(context());
  }

  /**
   * The code of a price type (an auxiliary price such as a monthly fee), made when missing. The
   * price types are read once at the program's start: one made here is read as they are.
   */
  public static synchronized long priceType(String description, long wanted) throws Exception {
    com.selnolia.bean.simple.PriceTypeListBean types = new com.selnolia.bean.simple.PriceTypeListBean();
    DataContext dc = context();
    dc.setMaxResults(-1);
    dc.setNumPerPage(-1);
    types.restore(dc, com.selnolia.api.dataservices.QueryHelper.newWhereClause("PriceTypeString", DsQueryOperators.EQUALS, description));
    long code;
    if (types.getCount() > 0) {
      code = ((com.selnolia.bean.simple.PriceTypeBean) types.getIterator().next()).getPriceTypeCode();
    } else {
      com.selnolia.bean.simple.PriceTypeBean t = new com.selnolia.bean.simple.PriceTypeBean();
      code = wanted + System.currentTimeMillis() % 100;
      t.setPriceTypeCode(code);
      t.setPriceTypeString(description);
      t.setPriceTypePropertyName("pre" + code);
      t.setPriceTypeGroupCode(1L);
      t.persist(context());
    }
    java.lang.reflect.Field f = com.selnolia.apps.pricingMgr.pricingAdmin.bizAPI.PriceTypeHelper.class.getDeclaredField("priceTypes");
    f.setAccessible(true);
    Vector loaded = (Vector) f.get(null);
    boolean known = false;
    for (int i = 0; i < loaded.size(); i++) {
      known |= ((IPriceType) loaded.get(i)).getPriceTypeCode().longValue() == code;
    }
    if (!known) {
      loaded.add(com.selnolia.api.objmgr.OMWrapper.getObject(IPriceType.class, code, description, "pre" + code, 1L));
    }
    return code;
  }

  /** A filled line item of a cart: SKU, quantity, list price, currency and customer type. */
  public static PricingLineItem item(String sku, long qty, double listPrice, Long supplier) {
    PricingLineItem item = new PricingLineItem();
    item.setSKU(sku);
    item.setQuantity(qty);
    item.setListPrice(listPrice);
    item.setCurrency("USD");
    item.setVerticalMarket("Retail");
    item.setSupplierID(supplier);
    item.setFilledFlag(true);
    return item;
  }

  /** A cart of the items from one supplier (key 0 unless given on the items). */
  public static PricingCart cart(Long currency, Long vertical, PricingLineItem... items) {
    PricingCart cart = new PricingCart();
    Vector lines = new Vector();
    HashMap suppliers = new HashMap();
    for (PricingLineItem item : items) {
      lines.add(item);
      suppliers.put(item.getSupplierID() == null ? 0L : item.getSupplierID(), new SupplierShippingInfoBean());
    }
    cart.setLineItems(lines);
    cart.setSupplierXAddress(suppliers);
    cart.setCurrency(currency);
    cart.setVerticalMarket(vertical);
    return cart;
  }
}
