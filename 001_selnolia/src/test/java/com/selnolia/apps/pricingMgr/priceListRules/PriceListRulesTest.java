package com.selnolia.apps.pricingMgr.priceListRules;

import static com.selnolia.api.apps.pricingMgr.PricingTestData.RUN;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.sql.Timestamp;
import java.util.ArrayList;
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
import com.selnolia.apps.pricingMgr.pricingAdmin.bizAPI.PriceList;
import com.selnolia.api.resourceLocator.ResourceLocator;
import com.selnolia.test.WebHarness;

/**
 * The assignment rules of a price list (its rule file WEB-INF/data/priceListRules/prrules_KEY.xml)
 * are translated to Java, compiled by javac, loaded and run when prices are checked: the price list
 * is used only for the users whose attributes pass its rules. The parsed rules are cached per
 * price list, and a changed rule file is compiled again.
 */
public class PriceListRulesTest {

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
  }

  @AfterClass
  public static void removeRuleFiles() {
    File dir = new File(ResourceLocator.getDeployedDir(), "WEB-INF");
    delete(new File(dir, "data/priceListRules"), "prrules_" + priceList);
    delete(new File(dir, "classes/com/selnolia/apps/pricingMgr/priceListRules/rules"), "prrules_" + priceList + "_");
  }

  private static void delete(File dir, String prefix) {
    File[] files = dir.listFiles();
    for (int i = 0; files != null && i < files.length; i++) {
      if (files[i].getName().startsWith(prefix)) {
        files[i].delete();
      }
    }
  }

  /** Writes the rule file: the list is available when the sum of orderVolume reaches the minimum. */
  private static void writeRules(int minimum, long age) throws Exception {
    File dir = new File(ResourceLocator.getDeployedDir(), "WEB-INF/data/priceListRules");
    dir.mkdirs();
    File file = new File(dir, "prrules_" + priceList + ".xml");
    try (FileWriter w = new FileWriter(file)) {
      w.write("<?xml version=\"1.0\"?>\n<PriceListRuleList pricelistkey=\"" + priceList + "\">\n"
          + " <rule name=\"volume\" trigger=\"true\">\n"
          + "  <boolop boolop=\"and\">\n"
          + "   <fragment func1=\"sum\" prop1=\"orderVolume\" op=\">=\" func2=\"literal\" prop2=\"" + minimum
          + "\" nullaction=\"1\"/>\n"
          + "  </boolop>\n"
          + "  <action><pricelistassignmentaction pricelistkey=\"" + priceList + "\"/></action>\n"
          + " </rule>\n</PriceListRuleList>\n");
    }
    file.setLastModified(System.currentTimeMillis() - age);
  }

  private static File classFile(long rulesUpdated) {
    return new File(ResourceLocator.getDeployedDir(), "WEB-INF/classes/com/selnolia/apps/pricingMgr/priceListRules/rules/prrules_"
        + priceList + "_" + rulesUpdated + ".class");
  }

  private static PricingLineItem price(String volume) throws Exception {
    ArrayList attributes = new ArrayList();
    if (volume != null) {
      attributes.add(new PriceListAssignmentAttribute(null, "orderVolume", "Double", volume));
    }
    PricingLineItem item = new PricingLineItem();
    item.setSKU(sku);
    item.setQuantity(1);
    Vector items = new Vector();
    items.add(item);
    PriceCheckAPI.Check(items, null, partner, PricingEngineConstants.ALL_SUPPLIERS, retail, usd, false, attributes);
    return item;
  }

  @Test
  public void rulesAreCompiledAndApplied() throws Exception {
    writeRules(1000, 60000);
    PricingLineItem item = price("1500");
    assertTrue("the rules let the list through", item.isFilled());
    assertEquals(50.0, item.getUnitPrice(), 0.001);
    assertFalse("too small a volume", price("500").isFilled());
    assertFalse("no volume at all", price(null).isFilled());
    assertTrue(classFile(0).exists());
    assertNotNull("the parsed rules are cached", PriceListRuleCacheFactory.get(priceList).get());

    writeRules(400, 0);
    ArrayList keys = new ArrayList();
    keys.add(priceList);
    new PriceList().rulesUpdatedForPriceLists(keys, new Timestamp(1234000L));
    assertTrue("the changed rules are compiled again", price("500").isFilled());
    assertTrue(classFile(1234000L).exists());
  }
}
