/*
 * Drives the price list screens of the enterprise manager as a logged-in administrator and checks
 * what they store. One partner and a retail USD price list entitled to two SKUs are seeded once.
 * Each test posts commands through send, which also asserts the JSP the controller forwards to. It
 * then reads the price lines or the list header back from the data layer with line or priority.
 * One test calls the price list lines API directly inside the admin session, and another persists
 * an auxiliary price itself before posting a delete.
 */
package com.selnolia.reference.apps.pricingMgr.pricingAdmin.controller;

import static com.selnolia.api.apps.pricingMgr.PricingTestData.RUN;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import com.selnolia.api.apps.pricingMgr.PricingTestData;
import com.selnolia.api.dataservices.DsQueryOperators;
import com.selnolia.api.dataservices.QueryHelper;
import com.selnolia.apps.pricingMgr.pricingAdmin.bizAPI.PriceListLines;
import com.selnolia.bean.simple.AuxPriceLineBean;
import com.selnolia.bean.simple.AuxPriceLineListBean;
import com.selnolia.bean.simple.PriceLineBean;
import com.selnolia.bean.simple.PriceLineListBean;
import com.selnolia.test.WebHarness;
import com.selnolia.test.WebHarness.Call;

/**
 * The price list screens of the enterprise manager, as the administrator uses them: list and
 * search, priorities, adding catalog products to a list, editing and bulk-changing its lines.
 */
public class PriceListControllersTest {

  static Map<String, Object> admin = new HashMap<>();
  /**
   * Keys of the seeded partner and of its price list; every post and lookup below works on this
   * one list.
   */
  static Long partner, list;
  /**
   * Two SKUs, so the two add tests insert different products and do not depend on the order JUnit
   * runs them in.
   */
  static String p1 = "PRE-P1-" + RUN, p2 = "PRE-P2-" + RUN;

  @BeforeClass
  public static void data() throws Exception {
    WebHarness.start();
    PricingTestData.usd();
    partner = PricingTestData.partner("PRE Admin Buyer");
    list = PricingTestData.priceList("PRE admin list", "USD", PricingTestData.retail(), 99L, partner);
    PricingTestData.entitle(partner, list, p1, p2);
    WebHarness.login(admin, "enterpriseMgr", "admin", "admin123");
  }

  static Call send(String... params) throws Exception {
    Call c = WebHarness.post(admin, "enterpriseMgr", params);
    // params[1] is the command name, so each screen must forward to the JSP of the same name; for
    // example, PriceLineAdd must reach /jsp/pricingMgr/PriceLineAdd.jsp.
    assertEquals("/jsp/pricingMgr/" + params[1] + ".jsp", c.forwardedTo);
    return c;
  }

  static PriceLineBean line(String sku) throws Exception {
    PriceLineListBean lines = new PriceLineListBean();
    // Restores the lines whose PriceListKey is the seeded list AND whose SKU is the one given.
    lines.restore(PricingTestData.context(), QueryHelper.joinWhereClauses(QueryHelper.newWhereClause("PriceListKey", DsQueryOperators.EQUALS, list), DsQueryOperators.AND,
        QueryHelper.newWhereClause("SKU", DsQueryOperators.EQUALS, sku)));
    // Null when the SKU has no line on the list; otherwise the first line found.
    return lines.getCount() == 0 ? null : (PriceLineBean) lines.getIterator().next();
  }

  @Test
  public void listSearchAndPriorities() throws Exception {
    Call c = send("cmd", "PriceListList", "SEARCH_FIELD", "Name", "SEARCH_FIELD_VALUE", "PRE admin list " + RUN);
    boolean found = false;
    for (Iterator it = ((com.selnolia.bean.simple.PriceListHeaderListBean) c.attrs.get("PriceList.List")).getIterator(); it.hasNext();) {
      // Scans every header found, not just the first, since a name search can return more than one
      // list.
      found |= list.equals(((com.selnolia.bean.simple.PriceListHeaderBean) it.next()).getPriceListKey());
    }
    assertTrue("the list is found by its name", found);

    // the page of the list searched (pgno): the update form posts it back
    send("cmd", "PriceListUpdate", "pgno", "1", "PriceListKey0", list.toString(), "pricePriority0", "7");
    // Checked against the stored header, not the response, so the update must actually persist the
    // value 7.
    assertEquals("the priority is stored", Long.valueOf(7), priority());
  }

  static Long priority() throws Exception {
    com.selnolia.bean.simple.PriceListHeaderBean h = new com.selnolia.bean.simple.PriceListHeaderBean();
    // Restores the header of the seeded list by its key.
    h.restore(PricingTestData.context(), QueryHelper.newWhereClause("PriceListKey", DsQueryOperators.EQUALS, list));
    return h.getPricePriority();
  }

  @Test
  public void addEditAndBulkUpdateLines() throws Exception {
    // The search step puts schemaName in the request attributes, and the insert step must post it
    // back.
    Call c = send("cmd", "PriceLineAdd", "priceListKey", list.toString(), "operation", "search", "searchType", "byID",
        "searchString", p1);
    assertNotNull(c.attrs.get("PriceLinesBean"));
    // CheckBox_0 selects row 0 of the search result; its linePrice0 of 20 is the list price
    // asserted below.
    send("cmd", "PriceLineAdd", "priceListKey", list.toString(), "operation", "insert", "currentPage", "1",
        "schemaName", (String) c.attrs.get("schemaName"), "CheckBox_0", "1", "linePrice0", "20", "discount0", "-10");
    PriceLineBean added = line(p1);
    assertNotNull("the product is added to the list", added);
    assertEquals(20.0, added.getUnitListPrice().doubleValue(), 0.001);

    // A plain PriceLineEdit first, only to obtain the schemaName that the update post needs.
    c = send("cmd", "PriceLineEdit", "priceListKey", list.toString());
    // lineKey0 binds row 0 to the line just added; its price moves from 20 to 30.
    send("cmd", "PriceLineEdit", "priceListKey", list.toString(), "operation", "update", "currentPage", "1",
        "schemaName", (String) c.attrs.get("schemaName"), "lineKey0",
        added.getPriceListLineKey().toString(), "linePrice0", "30", "discount0", "", "difference0", "-1");
    assertEquals(30.0, line(p1).getUnitListPrice().doubleValue(), 0.001);

    // With scope priceList and a relative percent of 10, the line at 30 becomes 30 × 1.10 = 33.
    send("cmd", "PriceListBulkUpdate", "priceListKey", list.toString(), "actionType", "update", "scope", "priceList",
        "selectedPriceTypeCodes", "0",
        "listPriceOperation", "RelPct", "listPriceRelPct", "10");
    assertEquals(33.0, line(p1).getUnitListPrice().doubleValue(), 0.001);
  }

  @Test
  public void addedLineKeepsItsPriority() throws Exception {
    Call c = send("cmd", "PriceLineAdd", "priceListKey", list.toString(), "operation", "search", "searchType", "byID",
        "searchString", p2);
    // priority0 of 4 is posted with the row and must reach the stored line.
    send("cmd", "PriceLineAdd", "priceListKey", list.toString(), "operation", "insert", "currentPage", "1",
        "schemaName", (String) c.attrs.get("schemaName"), "CheckBox_0", "1", "linePrice0", "12", "priority0", "4");
    PriceLineBean added = line(p2);
    assertNotNull("the product is added to the list", added);
    assertEquals("the priority entered is stored", Long.valueOf(4), added.getPricePriority());
  }

  /** A search for products to add leaves the list's own reads on the price line schema. */
  @Test
  public void primaryReadAfterProductSearchKeepsThePriceLineSchema() throws Exception {
    // Runs inside the admin session: the search by SKU for insertable lines comes first, then
    // getPrimaryPrices must still return a PriceLineListBean.
    Object lines = WebHarness.during(admin, "enterpriseMgr", () -> {
      PriceListLines api = new PriceListLines();
      api.getInsertablePriceListLinesBySKU(list, p1, true, null, false);
      return api.getPrimaryPrices(list).getListBean();
    });
    assertTrue(lines instanceof PriceLineListBean);
  }

  /** Delete on the auxiliary price screen with no row checked deletes nothing. */
  @Test
  public void auxiliaryPriceDeleteWithNoRowChecked() throws Exception {
    // A price type made just for this test, used for the auxiliary price below.
    long monthly = PricingTestData.priceType("PRE admin monthly", 930);
    String sku = "PRE-P3-" + RUN;
    PriceLineBean main = PricingTestData.line(list, sku, 0, 15, 0, 0);
    AuxPriceLineBean aux = new AuxPriceLineBean();
    aux.setPriceListKey(list);
    aux.setSKU(sku);
    // ParentLineKey ties the auxiliary price to the main line, and it is also the key the check
    // below queries by.
    aux.setParentLineKey(main.getPriceListLineKey());
    aux.setPTypeCode(monthly);
    aux.setRuleType(0L);
    aux.setUnitListPrice(java.math.BigDecimal.valueOf(2));
    aux.setPricingStatus(1L);
    aux.setOwnedBy(1L);
    aux.persist(PricingTestData.context());
    // Row 0 names the price type and the auxiliary line key, but no checkbox field is posted for
    // it.
    send("cmd", "AuxPricesEdit", "operation", "delete", "SKU", sku, "PriceListKey", list.toString(),
        "PriceLineKey", main.getPriceListLineKey().toString(), "pricetype0", Long.toString(monthly),
        "linekey0", aux.getPriceListLineKey().toString());
    AuxPriceLineListBean left = new AuxPriceLineListBean();
    left.restore(PricingTestData.context(), QueryHelper.newWhereClause("ParentLineKey", DsQueryOperators.EQUALS, main.getPriceListLineKey()));
    assertEquals("the unchecked auxiliary price is kept", 1, left.getCount());
  }
}
