/*
 * Sets up one price list for a test partner, holding a single SKU priced at 50. As the
 * administrator, it drives the rule screens through the web harness and checks prices with
 * PriceCheckAPI. Each price check passes an order volume as an attribute, and whether the returned
 * line is filled shows whether the list's rules let it through. The class teardown removes the
 * rule file and the class files whose names start with this list's key, because they are written
 * into the deployed directory and outlive the test run.
 */
package com.selnolia.apps.pricingMgr.priceListRules;

import static com.selnolia.api.apps.pricingMgr.PricingTestData.RUN;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.selnolia.api.apps.pricingMgr.PriceCheckAPI;
import com.selnolia.api.apps.pricingMgr.PriceListAssignmentAttribute;
import com.selnolia.api.apps.pricingMgr.PricingEngineConstants;
import com.selnolia.api.apps.pricingMgr.PricingLineItem;
import com.selnolia.api.apps.pricingMgr.PricingTestData;
import com.selnolia.api.apps.pricingMgr.priceListRules.PriceListRuleCacheFactory;
import com.selnolia.api.apps.pricingMgr.pricingAdmin.IBizPriceListAssignment;
import com.selnolia.api.apps.pricingMgr.pricingAdmin.IBizPriceListAssignmentCondition;
import com.selnolia.api.resourceLocator.ResourceLocator;
import com.selnolia.test.WebHarness;

/**
 * The assignment rules of a price list made on the rule screens (CreateNewPricingRule) are written
 * to its rule file (WEB-INF/data/priceListRules/prrules_KEY.xml), translated to Java, compiled by
 * javac, loaded and run when prices are checked: the price list is used only for the users whose
 * attributes pass its rules. The parsed rules are cached per price list, and a changed rule is
 * compiled again.
 */
public class PriceListRulesTest {

  /**
   * Session of the logged-in administrator, filled in the class setup and reused by every screen
   * request.
   */
  static Map<String, Object> admin = new HashMap<>();
  static long usd, retail;
  static Long partner, priceList;
  static String sku = "PRE-R-" + RUN;

  @BeforeClass
  public static void data() throws Exception {
    WebHarness.start();
    usd = PricingTestData.usd();
    retail = PricingTestData.retail();
    partner = PricingTestData.partner("PRE Rules Buyer");
    priceList = PricingTestData.priceList("PRE rules list", "USD", retail, 99L, partner);
    PricingTestData.line(priceList, sku, 0, 50, 0, 0);
    WebHarness.login(admin, "enterpriseMgr", "admin", "admin123");
  }

  @AfterClass
  public static void removeRuleFiles() {
    File dir = new File(ResourceLocator.getDeployedDir(), "WEB-INF");
    // The rule file and the class files live under different directories, so each directory is
    // cleared by its own name prefix.
    delete(new File(dir, "data/priceListRules"), "prrules_" + priceList);
    delete(new File(dir, "classes/com/selnolia/apps/pricingMgr/priceListRules/rules"), "prrules_" + priceList + "_");
  }

  private static void delete(File dir, String prefix) {
    File[] files = dir.listFiles();
    // listFiles gives null when the directory does not exist, and the loop then does nothing.
    for (int i = 0; files != null && i < files.length; i++) {
      if (files[i].getName().startsWith(prefix)) {
        files[i].delete();
      }
    }
  }

  /** A request of the rule screen, with the rule's dates and trigger (the list is available). */
  private static WebHarness.Call rule(String... params) throws Exception {
    // The fixed parameters come first and the caller's are appended after them. The effective and
    // expiration dates span a wide range, so the rule is active whenever the test runs.
    String[] all = {"cmd", "CreateNewPricingRule", "EffectiveMonth", "0", "EffectiveDate", "1", "EffectiveYear", "2000",
        "ExpirationMonth", "11", "ExpirationDate", "31", "ExpirationYear", "2099", "trigger", "1", "priceListKey",
        priceList.toString()};
    // copyOf pads the array with nulls, and arraycopy then overwrites them with the caller's
    // parameters.
    String[] both = java.util.Arrays.copyOf(all, all.length + params.length);
    System.arraycopy(params, 0, both, all.length, params.length);
    return WebHarness.post(admin, "enterpriseMgr", both);
  }

  private static PricingLineItem price(String volume) throws Exception {
    ArrayList attributes = new ArrayList();
    if (volume != null) {
      // The volume is sent as a Double attribute named _orderVolume, the property the rule sums. A
      // null volume sends no attribute at all.
      attributes.add(new PriceListAssignmentAttribute(null, "_orderVolume", "Double", volume));
    }
    PricingLineItem item = new PricingLineItem();
    item.setSKU(sku);
    item.setQuantity(1);
    Vector items = new Vector();
    items.add(item);
    // Check fills the line in place. The item is returned so callers can read isFilled and the
    // unit price.
    PriceCheckAPI.Check(items, null, partner, PricingEngineConstants.ALL_SUPPLIERS, retail, usd, false, attributes);
    return item;
  }

  @Test
  public void rulesMadeOnTheScreensAreCompiledAndApplied() throws Exception {
    // the list is available when the sum of _orderVolume reaches 1000 (operator 3: >=)
    WebHarness.Call c = rule("op", "saveNewRuleandReturn", "NewName", "volume " + RUN, "NewDescription", "volume");
    // Saving the new rule yields its key and the key of its root condition. The condition request
    // below needs the root key as its parent.
    String ruleId = ((IBizPriceListAssignment) c.attrs.get("IPresPriceListAssignment")).getPLAKey().toString();
    String root = ((IBizPriceListAssignmentCondition) c.attrs.get("VM_RuleFragment")).getPLAConditionKey().toString();
    // fragmentId -1 adds a new condition under the root rather than editing an existing one.
    c = rule("op", "saveCondition", "ruleId", ruleId, "fragmentId", "-1", "fragParentId", root, "function1", "sum",
        "property1", "_orderVolume", "operator", "3", "function2", "literal", "literalValue", "1000", "nullAction", "1");
    PricingLineItem item = price("1500");
    assertTrue("the rules let the list through", item.isFilled());
    assertEquals(50.0, item.getUnitPrice(), 0.001);
    // 500 is below 1000, and with no attribute the sum has nothing to reach it. In both cases the
    // list is not used and the line stays unfilled.
    assertFalse("too small a volume", price("500").isFilled());
    assertFalse("no volume at all", price(null).isFilled());
    assertNotNull("the parsed rules are cached", PriceListRuleCacheFactory.get(priceList).get());

    // The first child of the root is the condition saved above; saving with its key edits it in
    // place.
    String fragment = ((IBizPriceListAssignmentCondition) ((IBizPriceListAssignment) c.attrs.get("IPresPriceListAssignment"))
        .getRootCondition().getChildren().get(0)).getPLAConditionKey().toString();
    rule("op", "saveCondition", "ruleId", ruleId, "fragmentId", fragment, "function1", "sum", "property1", "_orderVolume",
        "operator", "3", "function2", "literal", "literalValue", "400", "nullAction", "1");
    // 500 now reaches the lowered bound of 400, which shows that the cached rules were replaced by
    // the changed ones.
    assertTrue("the changed rule is compiled again", price("500").isFilled());
  }
}
