/*
 * Integration tests of partner pricing through PriceCheckAPI.Check and the engine's entitlement
 * check, on data made by PricingTestData with the run's suffix. One partner and the USD and Retail
 * lookup codes are built once and shared. Each test adds its own supplier-99 price lists and SKUs,
 * builds line items, runs the check and reads prices or flags back by position.
 */
package com.selnolia.api.apps.pricingMgr;

import static com.selnolia.api.apps.pricingMgr.PricingTestData.RUN;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

import com.selnolia.bean.simple.PartnerBean;
import com.selnolia.bean.simple.PriceLineBean;
import com.selnolia.test.WebHarness;
import com.selnolia.api.dataservices.DsQueryOperators;

/**
 * PriceCheckAPI prices line items for a partner from the price lists assigned to it: primary
 * lines (list price, percent discount), quantity tiers and conditional discounts on a partner
 * attribute.
 */
public class PriceCheckAPITest {

  static long usd;
  static long retail;
  static Long partner;

  /**
   * Runs once for the class, so the partner made here collects price lists from every test; each
   * test stays independent only because its SKUs carry a prefix of its own plus RUN.
   */
  @BeforeClass
  public static void data() throws Exception {
    WebHarness.start();
    usd = PricingTestData.usd();
    retail = PricingTestData.retail();
    partner = PricingTestData.partner("PRE Buyer");
  }

  /**
   * Only SKU and quantity are set; price and filled flag are left for the pricing call to fill in.
   */
  private static PricingLineItem item(String sku, long qty) {
    PricingLineItem item = new PricingLineItem();
    item.setSKU(sku);
    item.setQuantity(qty);
    return item;
  }

  @Test
  public void pricesFromThePartnersPriceLists() throws Exception {
    String a = "PRE-A-" + RUN, b = "PRE-B-" + RUN, c = "PRE-C-" + RUN;
    PartnerBean p = new PartnerBean();
    p.restore(PricingTestData.context(), com.selnolia.api.dataservices.QueryHelper.newWhereClause("PartnerKey", DsQueryOperators.EQUALS, partner));
    // Partner type 7 matches the rule's second option (values "3" and "7" get option keys 1 and
    // 2), which is the constant the conditional line uses below.
    p.setPartnerTypeCode(7L);
    p.persist(PricingTestData.context());
    long rule = PricingTestData.conditionRule("PartnerTypeCode", "3", "7");

    Long pl = PricingTestData.priceList("PRE list", "USD", retail, 99L, partner);
    // Primary line: list price 100 with a discount of -10 percent gives the expected 90.
    PricingTestData.line(pl, a, 0, 100, -10, 0);
    PricingTestData.line(pl, b, 0, 50, 0, 0);
    PriceLineBean tier = PricingTestData.line(pl, b, 1, 40, 0, 0);
    // Rule variable 10 makes this tier start at ten units: the 12-unit item gets 40, while the
    // 2-unit item keeps the primary 50.
    tier.setRuleVariable(10L);
    tier.persist(PricingTestData.context());
    PricingTestData.line(pl, c, 0, 80, 0, 0);
    // Conditional -25 percent on c's 80 list price, applied when the partner matches option 2: 80
    // × 0.75 = 60.
    PriceLineBean cond = PricingTestData.line(pl, c, 2, 0, -25, 0);
    cond.setRuleVariable(rule);
    cond.setRuleConstant(2L);
    cond.persist(PricingTestData.context());

    Vector items = new Vector();
    items.add(item(a, 1));
    items.add(item(b, 12));
    items.add(item(b, 2));
    items.add(item(c, 1));
    // No list holds this SKU, so it comes back unfilled instead of failing the call.
    items.add(item("PRE-NONE-" + RUN, 1));
    items = PriceCheckAPI.Check(items, null, partner, PricingEngineConstants.ALL_SUPPLIERS, retail, usd, false);

    // The results are read in the order the items were added.
    assertEquals(90.0, ((PricingLineItem) items.get(0)).getUnitPrice(), 0.001);
    assertEquals("tier of 10 and more", 40.0, ((PricingLineItem) items.get(1)).getUnitPrice(), 0.001);
    assertEquals(50.0, ((PricingLineItem) items.get(2)).getUnitPrice(), 0.001);
    assertEquals("conditional discount of the partner type", 60.0, ((PricingLineItem) items.get(3)).getUnitPrice(), 0.001);
    assertTrue(((PricingLineItem) items.get(3)).isFilled());
    assertFalse("no price line: not priced", ((PricingLineItem) items.get(4)).isFilled());
  }

  /**
   * Two lines of one SKU, priced from two lists of one supplier: each line keeps the supplier's
   * best price for its own quantity (guards the mend of PriceSelectPostRunRules).
   */
  @Test
  public void linesOfOneSkuKeepTheirOwnSupplierPrice() throws Exception {
    String s = "PRE-S-" + RUN;
    // Same supplier 99 in both lists: tiered gives 50, or 40 from ten units, and flat gives 45. So
    // 12 units should pick 40 and 2 units should pick 45.
    Long tiered = PricingTestData.priceList("PRE tier list", "USD", retail, 99L, partner);
    PricingTestData.line(tiered, s, 0, 50, 0, 0);
    PriceLineBean tier = PricingTestData.line(tiered, s, 1, 40, 0, 0);
    tier.setRuleVariable(10L);
    tier.persist(PricingTestData.context());
    Long flat = PricingTestData.priceList("PRE flat list", "USD", retail, 99L, partner);
    PricingTestData.line(flat, s, 0, 45, 0, 0);

    Vector items = new Vector();
    items.add(item(s, 12));
    items.add(item(s, 2));
    items = PriceCheckAPI.Check(items, null, partner, PricingEngineConstants.ALL_SUPPLIERS, retail, usd, false);

    PricingLineItem many = (PricingLineItem) items.get(0), few = (PricingLineItem) items.get(1);
    assertEquals(40.0, many.getUnitPrice(), 0.001);
    // The per-supplier price kept on each line must equal that line's own unit price, not the
    // price chosen for the other line of the SKU.
    assertEquals(40.0, many.getSupplierPrice(99L).getUnitPrice().doubleValue(), 0.001);
    assertEquals(45.0, few.getUnitPrice(), 0.001);
    assertEquals(45.0, few.getSupplierPrice(99L).getUnitPrice().doubleValue(), 0.001);
  }

  /** The engine's entitlement check flags the items whose SKU no price list of the partner holds. */
  @Test
  public void entitlementCheckFlagsItemsWithoutPriceLine() throws Exception {
    String e = "PRE-E-" + RUN;
    Long pl = PricingTestData.priceList("PRE entitlement list", "USD", retail, 99L, partner);
    PricingTestData.line(pl, e, 0, 30, 0, 0);

    Vector items = new Vector();
    items.add(item(e, 1));
    items.add(item("PRE-NOT-ENTITLED-" + RUN, 1));
    // Calls the engine's singleton directly rather than Check; only the item vector and the
    // partner are given.
    items = com.selnolia.apps.pricingMgr.pmSelnolia.core.PricingEngine.getInstance().checkEntitlement(items, null, partner, null);

    assertTrue(((PricingLineItem) items.get(0)).getEntitled());
    assertFalse(((PricingLineItem) items.get(1)).getEntitled());
    // The message is compared literally, so changing the engine's wording breaks this assertion.
    assertEquals("The product is not entitled.", ((PricingLineItem) items.get(1)).getPricingMessage());
  }
}
