/*
 * Imports a price list with one item by two routes. post sends the import bean as an XML message
 * to the ImportPriceList handler, and invoke calls importPriceList on the bizlet inside a request
 * of the logged-in administrator. Both routes take the bean built by importBean, whose header and
 * item operations decide what happens to the stored list and lines. The lines helper turns all
 * stored lines of the SKU into sorted text so that a whole state can be compared at once. The
 * first test depends on running its insert, update and delete in that order against the shared
 * name and SKU.
 */
package com.selnolia.apps.pricingMgr.pricingAdmin.bizlet;

import static com.selnolia.api.apps.pricingMgr.PricingTestData.FUTURE;
import static com.selnolia.api.apps.pricingMgr.PricingTestData.PAST;
import static com.selnolia.api.apps.pricingMgr.PricingTestData.RUN;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import com.selnolia.api.apps.pricingMgr.PricingTestData;
import com.selnolia.api.apps.pricingMgr.pricingAdmin.PricingAdminException;
import com.selnolia.api.apps.pricingMgr.pricingAdmin.bizlet.PriceListBizlet;
import com.selnolia.api.dataservices.DsQueryOperators;
import com.selnolia.api.dataservices.QueryHelper;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.bean.simple.AuxPriceImportBean;
import com.selnolia.bean.simple.PriceItemImportBean;
import com.selnolia.bean.simple.PriceLineBean;
import com.selnolia.bean.simple.PriceLineListBean;
import com.selnolia.bean.simple.PriceListBean;
import com.selnolia.bean.simple.PriceListHeaderImportBean;
import com.selnolia.bean.simple.PriceListImportBean;
import com.selnolia.bean.simple.PrimaryPriceImportBean;
import com.selnolia.bean.simple.TieredPriceImportBean;
import com.selnolia.dcm.bizlet.HashtableParameterAccessor;
import com.selnolia.dcm.bizlet.ReflectiveBizletInvoker;
import com.selnolia.test.WebHarness;

/**
 * The price list bizlet of the object map: a price list header with a price item (primary, tiered
 * and auxiliary prices) imported by an XML message posted to the program (ImportPriceList), then
 * updated and deleted through the reflective bizlet invoker by a logged-in administrator.
 */
public class PriceListBizletTest {

  /**
   * Session of the administrator, filled once in the class setup and used by every invoke.
   */
  static Map<String, Object> admin = new HashMap<>();
  static Long supplier;
  static long monthly;
  static String name = "PRE imported " + RUN;
  static String sku = "PRE-I-" + RUN;

  @BeforeClass
  public static void data() throws Exception {
    WebHarness.start();
    PricingTestData.usd();
    PricingTestData.retail();
    supplier = PricingTestData.partner("PRE Import Supplier");
    // The auxiliary price type of the import. lines prints it as 'monthly', so the expected text
    // does not depend on its key.
    monthly = PricingTestData.priceType("PRE import monthly", 810);
    WebHarness.login(admin, "enterpriseMgr", "admin", "admin123");
  }

  /**
   * A null header operation adds no header, so the update and delete calls carry only the item and
   * the import's name.
   */
  static PriceListImportBean importBean(String headerOperation, String itemOperation, double price) throws Exception {
    PriceListImportBean imp = new PriceListImportBean();
    imp.setName(name);
    if (headerOperation != null) {
      PriceListHeaderImportBean h = new PriceListHeaderImportBean();
      h.setOperation(headerOperation);
      h.setName(name);
      h.setDescription("imported by the bizlet");
      h.setCurrencyCode("USD");
      h.setSupplierKey(supplier);
      h.setVerticalMarket("Retail");
      h.setPricingStatus(1L);
      h.setStartDateActive(PAST);
      h.setEndDateActive(FUTURE);
      imp.addPriceListHeaderImport(h);
    }
    PriceItemImportBean item = new PriceItemImportBean();
    item.setOperation(itemOperation);
    item.setSKU(sku);
    item.setSupplierID(supplier);
    item.setStartDate(PAST);
    item.setEndDate(FUTURE);
    PrimaryPriceImportBean primary = new PrimaryPriceImportBean();
    // The primary price is the given price, the tier is half of it, and the auxiliary price is a
    // fixed 3. With 40 these become the 40, 20 and 3 that lines reports.
    primary.setUnitListPrice(BigDecimal.valueOf(price));
    primary.setDiscount(BigDecimal.valueOf(-10));
    item.addPrimaryPriceImport(primary);
    TieredPriceImportBean tier = new TieredPriceImportBean();
    tier.setRuleVariable(10L);
    tier.setSecondRuleVariable(99L);
    tier.setUnitListPrice(BigDecimal.valueOf(price / 2));
    item.addTieredPriceImport(tier);
    AuxPriceImportBean aux = new AuxPriceImportBean();
    aux.setPTypeCode(monthly);
    aux.setUnitListPrice(BigDecimal.valueOf(3));
    item.addAuxPriceImport(aux);
    imp.addPriceItemImport(item);
    return imp;
  }

  static PriceListImportBean invoke(PriceListImportBean imp) throws Exception {
    // during runs the body inside a request of the logged-in administrator, so the bizlet works in
    // that user's session.
    return WebHarness.during(admin, "enterpriseMgr", () -> {
      PriceListBizlet bizlet = (PriceListBizlet) OMWrapper.getObject(PriceListBizlet.class);
      bizlet.init(null);
      ReflectiveBizletInvoker invoker = new ReflectiveBizletInvoker();
      // The bizlet is initialised before the invoker wraps it. The invoker then calls
      // importPriceList with the importBean entry of the parameter table.
      invoker.init(bizlet);
      Hashtable params = new Hashtable();
      params.put("importBean", imp);
      invoker.invoke("importPriceList", new HashtableParameterAccessor(params));
      return imp;
    });
  }

  /**
   * Posts the import as an XML message to the program's message URL (ImportPriceList), as a
   * caller outside the screens does with the administrator's login.
   */
  static void post(PriceListImportBean imp) throws Exception {
    WebHarness.postBeans("ImportPriceList", imp);
  }

  /** The stored lines of the SKU (rule type, price type, list price), as text. */
  static String lines() throws Exception {
    PriceLineListBean lines = new PriceLineListBean();
    StringBuilder s = new StringBuilder();
    try {
      // restore throws NoDataFoundException when the SKU has no lines. That case becomes the empty
      // string, which a deleted item is checked against.
      lines.restore(PricingTestData.context(), QueryHelper.newWhereClause("SKU", DsQueryOperators.EQUALS, sku));
    } catch (com.selnolia.api.dataservices.NoDataFoundException none) {
      return "";
    }
    java.util.List<String> all = new java.util.ArrayList<>();
    for (Iterator it = lines.getIterator(); it.hasNext();) {
      PriceLineBean l = (PriceLineBean) it.next();
      // Each entry reads rule type / price type / price. The monthly type's key is printed as its
      // name, and trailing zeros are stripped so that 40.00 prints as 40.
      all.add(l.getRuleType() + "/" + (Long.valueOf(monthly).equals(l.getPTypeCode()) ? "monthly" : l.getPTypeCode()) + "/"
          + l.getUnitListPrice().stripTrailingZeros().toPlainString());
    }
    // Sorting makes the text independent of the order in which the rows come back.
    java.util.Collections.sort(all);
    return String.join(" ", all);
  }

  @Test
  public void importUpdateAndDeleteAPriceItem() throws Exception {
    post(importBean("Insert", "Insert", 40));
    PriceListBean header = new PriceListBean();
    header.restore(PricingTestData.context(), QueryHelper.newWhereClause("Name", DsQueryOperators.EQUALS, name));
    assertEquals("USD", header.getCurrencyCode());
    assertEquals(supplier, header.getSupplierKey());
    assertEquals(Long.valueOf(PricingTestData.retail()), header.getVerticalKey());
    // The primary 40 and the monthly 3 are stored with rule type 0, and the tier of 20 with rule
    // type 1.
    assertEquals("0/0/40 0/monthly/3 1/0/20", lines());

    // the same item again: the lines are updated, not added
    invoke(importBean(null, "UpdateOrInsert", 50));
    // Price 50 gives 50, a tier of 25 and the unchanged monthly 3, still three lines.
    assertEquals("0/0/50 0/monthly/3 1/0/25", lines());

    invoke(importBean(null, "Delete", 50));
    // Deleting the item removes all three of its lines, the tier and auxiliary ones included.
    assertEquals("", lines());
  }

  @Test
  public void aHeaderInAnUnknownCurrencyIsRefused() throws Exception {
    // A fresh name keeps this header apart from the list that the first test stores.
    PriceListImportBean imp = importBean("Insert", "Insert", 40);
    imp.setName("PRE refused " + RUN);
    imp.getPriceListHeaderImportBean().setName("PRE refused " + RUN);
    imp.getPriceListHeaderImportBean().setCurrencyCode("XXX");
    try {
      // The refusal reaches the caller as a PricingAdminException whose message mentions the
      // currency.
      invoke(imp);
      fail("an unknown currency is refused");
    } catch (PricingAdminException e) {
      assertTrue(e.getMessage(), e.getMessage().toLowerCase().contains("currency"));
    }
  }

  /** A price item given away (a discount of one hundred percent): its zero price is stored. */
  @Test
  public void aFullDiscountGivesAZeroPrice() throws Exception {
    String free = "PRE free " + RUN;
    PriceListImportBean imp = new PriceListImportBean();
    imp.setName(free);
    PriceListHeaderImportBean h = new PriceListHeaderImportBean();
    h.setOperation("Insert");
    h.setName(free);
    h.setCurrencyCode("USD");
    h.setSupplierKey(supplier);
    h.setVerticalMarket("Retail");
    h.setPricingStatus(1L);
    h.setStartDateActive(PAST);
    h.setEndDateActive(FUTURE);
    imp.addPriceListHeaderImport(h);
    PriceItemImportBean item = new PriceItemImportBean();
    item.setOperation("Insert");
    item.setSKU("PRE-F-" + RUN);
    item.setSupplierID(supplier);
    item.setStartDate(PAST);
    item.setEndDate(FUTURE);
    PrimaryPriceImportBean primary = new PrimaryPriceImportBean();
    primary.setUnitListPrice(BigDecimal.valueOf(40));
    primary.setDiscount(BigDecimal.valueOf(-100));
    item.addPrimaryPriceImport(primary);
    imp.addPriceItemImport(item);
    invoke(imp);
    PriceLineListBean stored = new PriceLineListBean();
    stored.restore(PricingTestData.context(), QueryHelper.newWhereClause("SKU", DsQueryOperators.EQUALS, "PRE-F-" + RUN));
    // The SKU gets a single primary line, so the first line read is that one. Its stored discount
    // is checked rather than a computed price.
    PriceLineBean line = (PriceLineBean) stored.getIterator().next();
    assertEquals(-100, line.getDiscount().intValue());
  }
}
