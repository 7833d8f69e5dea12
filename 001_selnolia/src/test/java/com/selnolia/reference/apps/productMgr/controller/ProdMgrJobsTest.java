/*
 * Tests the product manager's screens by posting form parameters through the web harness. All
 * tests share one logged-in session and a single category made once before them. Products made
 * through the new-product page are edited on the general, sales, price, tier, rule and attribute
 * pages and read back from the request attributes each command sets. Some setup, such as price
 * lists, lines, rules and index sets, is written directly inside WebHarness.during. The search
 * administration tests list, delete and build index sets, and the build runs against a message
 * server started for the call.
 */
package com.selnolia.reference.apps.productMgr.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import com.selnolia.api.apps.pricingMgr.PricingTestData;
import com.selnolia.api.appservices.productService.IBizIndexSet;
import com.selnolia.api.appservices.productService.IBizProduct;
import com.selnolia.api.authentication.ThreadCredentialCollectionFactory;
import com.selnolia.api.resourceLocator.ResourceLocator;
import com.selnolia.appservices.productService.util.ProductAttributeHelper;
import com.selnolia.bean.simple.IAccPriceListLine;
import com.selnolia.bean.simple.IAccPriceListLineList;
import com.selnolia.bean.simple.IDataPropertyList;
import com.selnolia.bean.simple.IRdProperty;
import com.selnolia.bean.simple.IndexSetBean;
import com.selnolia.bean.simple.PriceLineOnlyBean;
import com.selnolia.bean.simple.PriceLineOnlyListBean;
import com.selnolia.bean.simple.ProdAttAssignBean;
import com.selnolia.reference.apps.catalog.CatalogData;
import com.selnolia.reference.apps.pricingMgr.pmSelnolia.beans.ConditionalPriceSetBean;
import com.selnolia.reference.apps.pricingMgr.pmSelnolia.beans.ConditionalPriceSetListBean;
import com.selnolia.test.WebHarness;
import com.selnolia.test.WebHarness.Call;
import com.sun.net.httpserver.HttpServer;

/**
 * The product manager's screens (productMgr app) on a category and products the tests make: the
 * product's general and sales pages, prices, price lists, tiers, rules and attributes, the search
 * administration.
 */
public class ProdMgrJobsTest {

  /**
   * Shared by every test, so anything a page keeps in the session carries over from one test to
   * the next.
   */
  static final Map<String, Object> SESSION = new HashMap<>();
  static final String RUN = Long.toString(System.currentTimeMillis(), 36).toUpperCase();
  /**
   * Set once by catalog() before any test runs, and used as currPC and PMSelectedPC by the product
   * and attribute posts.
   */
  static Long category;

  @BeforeClass
  public static void catalog() throws Exception {
    WebHarness.login(SESSION, "productMgr", "admin", "admin123");
    // Runs the direct category creation as the administrator. The finally block clears the
    // thread's credentials even when creation throws, so later code on this thread does not keep
    // acting as the administrator.
    WebHarness.actAs("admin", "admin123");
    try {
      category = CatalogData.category("PMG " + RUN, -1L);
    } finally {
      ThreadCredentialCollectionFactory.getInstance().setCollection(null);
    }
  }

  /**
   * Posts the name-value pairs on the shared session and fails the test unless the status is 200.
   */
  static Call call(String... nameValues) throws Exception {
    Call c = WebHarness.post(SESSION, "productMgr", nameValues);
    assertEquals(200, c.status);
    return c;
  }

  /**
   * The start and end date fields are posted as separate day, month and year parameters with every
   * product save.
   */
  static final String[] DATES = {"StartDate", "1", "StartMonth", "0", "StartYear", "2020", "EndDate", "31", "EndMonth",
      "11", "EndYear", "2099"};

  /**
   * Concatenates two parameter arrays, for example {"a","1"} with "b","2" gives a,1,b,2. Since the
   * harness reads them as name-value pairs, both parts must have an even length.
   */
  static String[] with(String[] a, String... b) {
    List<String> all = new ArrayList<>(Arrays.asList(a));
    all.addAll(Arrays.asList(b));
    return all.toArray(new String[0]);
  }

  /** A new standard product in the test category, made on the product manager's new-product page. */
  static Call newProduct(String id) throws Exception {
    // Saves from the new-product tab with component type 0 and status 1 into the shared category,
    // so every product made here has the same description pattern and dates.
    return call(with(DATES, "cmd", "ProdMgrProdGen", "PMTab", "ProdMgrProdNewProd", "OP", "save", "currPC", category.toString(),
        "productID", id, "productName", "Name " + id, "description", "about " + id, "componentType", "0", "productStatus", "1"));
  }

  @Test
  public void productsAreMadeShownUpdatedAndDeleted() throws Exception {
    Call c = call("cmd", "ProdMgrProdNew", "currPC", category.toString());
    assertEquals("/jsp/productMgr/ProdMgrProdNew.jsp", c.forwardedTo);
    // The new-product page must offer its status choices.
    assertNotNull(c.attrs.get("productStatus"));

    String id = "P1-" + RUN;
    c = newProduct(id);
    assertEquals("/jsp/productMgr/ProdMgrProdGen.jsp", c.forwardedTo);
    assertEquals(id, c.attrs.get("newProduct"));
    assertEquals("Name " + id, ((IBizProduct) c.attrs.get("product")).getName());
    // the same ID again: a conflict, the new-product page again
    c = newProduct(id);
    // The second save reports the clashing ID and returns to the new-product page instead of the
    // general page.
    assertEquals(id, c.attrs.get("conflictProductID"));
    assertEquals("/jsp/productMgr/ProdMgrProdNewProd.jsp", c.forwardedTo);

    // Saves on the general tab with a new name, status 2 and sequence number 4, and then reloads
    // the page to read them back.
    c = call(with(DATES, "cmd", "ProdMgrProdGen", "PMTab", "ProdMgrProdGen", "OP", "save", "productID", id, "productName",
        "Renamed", "description", "changed", "componentType", "0", "productStatus", "2", "SequenceNumber", "4"));
    assertEquals(id, c.attrs.get("productUpdated"));
    c = call("cmd", "ProdMgrProdGen", "PMTab", "ProdMgrProdGen", "productID", id);
    IBizProduct p = (IBizProduct) c.attrs.get("product");
    assertEquals("Renamed", p.getName());
    assertEquals(Long.valueOf(4), p.getSequenceNumber());
    // the category path of each category the product is in
    List<?> path = (List<?>) ((List<?>) c.attrs.get("catListArray")).get(0);
    assertEquals("PMG " + RUN, path.get(path.size() - 1));

    // After the delete no deleteResponse attribute is set, and saving the same ID again reports an
    // inactive product instead of a conflict.
    c = call("cmd", "ProdMgrProdGen", "PMTab", "ProdMgrProdGen", "OP", "delete", "productID", id, "pcID", category.toString());
    assertNull(c.attrs.get("deleteResponse"));
    c = newProduct(id);
    assertEquals("true", c.attrs.get("inactiveProduct"));
  }

  @Test
  public void salesPageSavesTheSalesTerms() throws Exception {
    String id = "P2-" + RUN;
    newProduct(id);
    Call c = call("cmd", "ProdMgrProdSale", "productID", id, "pcID", category.toString());
    assertEquals("/jsp/productMgr/ProdMgrProdSale.jsp", c.forwardedTo);
    // unchecked boxes are not posted: not shippable
    c = call("cmd", "ProdMgrProdSale", "productID", id, "OP", "save", "SeparatelySellable", "on", "qtyPerUnit", "3",
        "leadTime", "2", "minOrderQty", "4");
    // SeparatelySellable posted as "on" must be stored as a sellable flag of 1. compareTo ignores
    // scale, so 3 and 3.00 compare equal.
    assertEquals(id, c.attrs.get("productUpdated"));
    IBizProduct p = (IBizProduct) call("cmd", "ProdMgrProdSale", "productID", id).attrs.get("product");
    assertEquals(0, new BigDecimal(3).compareTo(p.getQtyPerUnit()));
    assertEquals(Long.valueOf(2), p.getLeadTime());
    assertEquals(Long.valueOf(4), p.getMinimumOrderQuantity());
    assertEquals(Long.valueOf(1), p.getSellableFlag());
    assertEquals(Boolean.FALSE, p.getShippableFlag());
  }

  @Test
  public void salesPageSavesWithoutAUnitOfMeasure() throws Exception {
    String id = "P7-" + RUN;
    newProduct(id);
    // the form's unit of measure left blank
    Call c = call("cmd", "ProdMgrProdSale", "productID", id, "OP", "save", "unitOfMeasure", "", "qtyPerUnit", "3");
    assertEquals(id, c.attrs.get("productUpdated"));
    IBizProduct p = (IBizProduct) call("cmd", "ProdMgrProdSale", "productID", id).attrs.get("product");
    assertEquals(0, new BigDecimal(3).compareTo(p.getQtyPerUnit()));
  }

  @Test
  public void salesPageKeepsTheProductWhenTheSupplierIsUnknown() throws Exception {
    String id = "P8-" + RUN;
    newProduct(id);
    // refused, and nothing of the save is stored
    assertThrows(Exception.class, () -> WebHarness.post(SESSION, "productMgr", "cmd", "ProdMgrProdSale", "productID", id, "OP",
        "save", "qtyPerUnit", "7", "supplierKey", "987654321"));
    // The failed save leaves the quantity per unit at 1 instead of the posted 7.
    IBizProduct p = (IBizProduct) call("cmd", "ProdMgrProdSale", "productID", id).attrs.get("product");
    assertEquals(0, BigDecimal.ONE.compareTo(p.getQtyPerUnit()));
  }

  @Test
  public void quantityTiersAndConditionalPricesOfAPriceLine() throws Exception {
    String id = "P3-" + RUN;
    newProduct(id);
    // Makes a USD retail price list of supplier 99, a line of list price 20 for the product and a
    // Region rule with the options North and South. All three keys are returned as text for the
    // form.
    Object[] keys = WebHarness.during(SESSION, "productMgr", () -> {
      PricingTestData.usd();
      Long list = PricingTestData.priceList("PMG", "USD", PricingTestData.retail(), 99L, null);
      return new Object[] {list.toString(), PricingTestData.line(list, id, 0, 20, 0, 0).getPriceListLineKey().toString(),
          "" + PricingTestData.conditionRule("Region", "North", "South")};
    });
    // These parameters identify the price line in every tier and rule post below.
    String[] line = {"SKU", id, "priceListKey", (String) keys[0], "priceListLineKey", (String) keys[1]};

    // tiers: 20 from 1, 18 from 5 (the other slots blank)
    Call c = call(with(line, "cmd", "ProdMgrQtyTier", "actionType", "getQtyTiers"));
    // The tier page offers ten slots, and the save loop fills them by index 0 to 9.
    assertEquals(10, ((PriceLineOnlyListBean) c.attrs.get("TieredPrices")).getCount());
    List<String> save = new ArrayList<>(Arrays.asList(with(line, "cmd", "ProdMgrQtyTier", "actionType", "saveQtyTiers")));
    // Slot 0 gets price 20 with a blank from, slot 1 gets from 5 at price 18, and every other
    // field is blank.
    for (int i = 0; i < 10; i++) {
      save.addAll(Arrays.asList("tiered_from_" + i, i == 1 ? "5" : "", "tiered_to_" + i, "", "tiered_list_" + i,
          i == 0 ? "20" : i == 1 ? "18" : "", "tiered_pct_" + i, "", "tiered_abs_" + i, ""));
    }
    call(save.toArray(new String[0]));
    // getPriceLineOnlyBean(1) is slot 1. Its rule variable holds the from quantity 5, and a line
    // key shows the tier was stored.
    PriceLineOnlyBean tier = ((PriceLineOnlyListBean) call(with(line, "cmd", "ProdMgrQtyTier", "actionType", "getQtyTiers"))
        .attrs.get("TieredPrices")).getPriceLineOnlyBean(1);
    assertNotNull(tier.getPriceListLineKey());
    assertEquals(Long.valueOf(5), tier.getRuleVariable());
    assertEquals(0, new BigDecimal(18).compareTo(tier.getUnitListPrice()));

    // conditional prices by the rule's options: 10 percent off for North
    String[] rule = with(line, "cmd", "ProdMgrRule", "RuleKey1", (String) keys[2], "RuleKey2", "");
    c = call(with(rule, "actionType", "getConditionalRules"));
    // One row for each option of the rule, North and South.
    assertEquals(2, rows(c).size());
    // counter tells how many rows are posted. Row 0 gets a 10 percent discount and row 1 stays
    // blank.
    call(with(rule, "actionType", "saveConditionalRules", "counter", "2", "discount_0", "10", "lumpsum_0", "", "discount_1", "",
        "lumpsum_1", ""));
    List<?> rows = rows(call(with(rule, "actionType", "getConditionalRules")));
    assertEquals(0, BigDecimal.TEN.compareTo(((ConditionalPriceSetBean) rows.get(0)).getDiscount()));
    // A row left blank keeps a null discount.
    assertNull(((ConditionalPriceSetBean) rows.get(1)).getDiscount());
  }

  /**
   * Sets up the same product, price list, line and rule as the tier test, and returns the line's
   * parameters with RuleKey1 added.
   */
  static String[] priceLineWithRule(String id) throws Exception {
    newProduct(id);
    Object[] keys = WebHarness.during(SESSION, "productMgr", () -> {
      PricingTestData.usd();
      Long list = PricingTestData.priceList("PMG", "USD", PricingTestData.retail(), 99L, null);
      return new Object[] {list.toString(), PricingTestData.line(list, id, 0, 20, 0, 0).getPriceListLineKey().toString(),
          "" + PricingTestData.conditionRule("Region", "North", "South")};
    });
    return new String[] {"SKU", id, "priceListKey", (String) keys[0], "priceListLineKey", (String) keys[1], "RuleKey1",
        (String) keys[2]};
  }

  /**
   * Builds the ten-slot tier save with slot 0 at 20 and slot 1 from 5 at tier1Price. An empty
   * tier1Price clears slot 1's price.
   */
  static List<String> tierSave(String[] line, String tier1Price) {
    List<String> save = new ArrayList<>(Arrays.asList(with(line, "cmd", "ProdMgrQtyTier", "actionType", "saveQtyTiers")));
    for (int i = 0; i < 10; i++) {
      save.addAll(Arrays.asList("tiered_from_" + i, i == 1 ? "5" : "", "tiered_to_" + i, "", "tiered_list_" + i,
          i == 0 ? "20" : i == 1 ? tier1Price : "", "tiered_pct_" + i, "", "tiered_abs_" + i, ""));
    }
    return save;
  }

  @Test
  public void aClearedTierPricedAgainIsActive() throws Exception {
    String[] line = priceLineWithRule("P8-" + RUN);
    call(with(line, "cmd", "ProdMgrQtyTier", "actionType", "getQtyTiers"));
    call(tierSave(line, "18").toArray(new String[0]));
    call(with(line, "cmd", "ProdMgrQtyTier", "actionType", "getQtyTiers"));
    // the tier's price cleared, then entered again
    call(tierSave(line, "").toArray(new String[0]));
    call(tierSave(line, "17").toArray(new String[0]));
    PriceLineOnlyBean tier = ((PriceLineOnlyListBean) call(with(line, "cmd", "ProdMgrQtyTier", "actionType", "getQtyTiers"))
        .attrs.get("TieredPrices")).getPriceLineOnlyBean(1);
    // After being cleared and priced again at 17, the tier must be active with the new price.
    assertEquals("Y", tier.getActiveFlag());
    assertEquals(0, new BigDecimal(17).compareTo(tier.getUnitListPrice()));
  }

  @Test
  public void conditionalPricesOfOneRuleAreShownWithoutASecondRuleKey() throws Exception {
    String[] line = priceLineWithRule("P9-" + RUN);
    // a session of its own: the rule page keeps the rules it loaded in the session
    Map<String, Object> session = new HashMap<>();
    WebHarness.login(session, "productMgr", "admin", "admin123");
    // The line parameters carry RuleKey1 and no RuleKey2 at all, yet both option rows must be
    // shown.
    Call c = WebHarness.post(session, "productMgr", with(line, "cmd", "ProdMgrRule", "actionType", "getConditionalRules"));
    assertEquals(2, rows(c).size());
  }

  @Test
  public void pricesOfAProductAreShownWithTheirListAndUpdated() throws Exception {
    String id = "P5-" + RUN;
    newProduct(id);
    // The list is named "PMG prices" plus PricingTestData.RUN, the name the price page shows.
    String list = WebHarness.during(SESSION, "productMgr", () -> {
      PricingTestData.usd();
      Long key = PricingTestData.priceList("PMG prices", "USD", PricingTestData.retail(), 99L, null);
      PricingTestData.line(key, id, 0, 20, 0, 0);
      return key.toString();
    });
    IAccPriceListLine line = price(call("cmd", "ProdMgrMaintainPrices", "productID", id));
    assertEquals("PMG prices " + PricingTestData.RUN, line.getName());
    assertEquals("USD", line.getCurrencyCode());
    // Updates row 0, identified by the list key, to price 25 with discount 5. The difference and
    // priority fields are left blank.
    call("cmd", "ProdMgrMaintainPrices", "productID", id, "operation", "update", "lineKey0", list, "linePrice0", "25", "discount0",
        "5", "difference0", "", "pricePriority0", "");
    line = price(call("cmd", "ProdMgrMaintainPrices", "productID", id));
    assertEquals(0, new BigDecimal(25).compareTo(line.getUnitListPrice()));
    assertEquals(0, new BigDecimal(5).compareTo(line.getDiscount()));
  }

  /** A price list the product is not in is listed as assignable; adding the product to it makes its price line. */
  @Test
  public void aProductIsAddedToAPriceListItIsNotIn() throws Exception {
    String id = "P6-" + RUN;
    newProduct(id);
    String list = WebHarness.during(SESSION, "productMgr", () -> {
      PricingTestData.usd();
      return PricingTestData.priceList("PMG assign", "USD", PricingTestData.retail(), 99L, null).toString();
    });
    // Searches for assignable price lists by name, with viewUnpriced blank and showAll false.
    String[] search = {"cmd", "ProdMgrAssignNewLists", "productID", id, "viewUnpriced", "", "showAll", "false", "SEARCH_FIELD",
        "Name", "SEARCH_FIELD_VALUE", "PMG assign " + PricingTestData.RUN};
    Call c = call(search);
    assertEquals("/jsp/productMgr/ProdMgrAssignNewLists.jsp", c.forwardedTo);
    // The matching list is offered without a line key, since the product has no line in it yet.
    IAccPriceListLine row = (IAccPriceListLine) ((IAccPriceListLineList) c.attrs.get("primaryPrices")).getPriceListLineIterator().next();
    assertEquals(list, row.getPriceListKey().toString());
    assertNull(row.getPriceListLineKey());
    // CheckBox_0 selects row 0, which is added at price 30 and then appears on the price page.
    call(with(search, "operation", "insert", "CheckBox_0", "1", "lineKey0", list, "linePrice0", "30"));
    IAccPriceListLine line = price(call("cmd", "ProdMgrMaintainPrices", "productID", id));
    assertEquals("PMG assign " + PricingTestData.RUN, line.getName());
    assertEquals(0, new BigDecimal(30).compareTo(line.getUnitListPrice()));
  }

  /**
   * Requires the price page and returns its first line. The iterator throws if the product has no
   * price lines.
   */
  static IAccPriceListLine price(Call c) {
    assertEquals("/jsp/productMgr/ProdMgrMaintainPrices.jsp", c.forwardedTo);
    return (IAccPriceListLine) ((IAccPriceListLineList) c.attrs.get("ProductPriceList")).getPriceListLineIterator().next();
  }

  /**
   * The conditional price rows the rule page built, one per option of the rule.
   */
  static List<?> rows(Call c) {
    return ((ConditionalPriceSetListBean) c.attrs.get("conditionalPriceList")).getConditionalPriceSetVector();
  }

  @Test
  public void attributesAreDefinedOnTheCategoryAndGivenToItsProducts() throws Exception {
    String id = "P4-" + RUN;
    newProduct(id);
    String size = "Size" + RUN;
    // Defines the text attribute with default "M" on the shared category and attaches it in one
    // post. The page then lists it as the first assigned property.
    Call c = call("cmd", "ProdMgrPCAttDefn", "PMSelectedPC", category.toString(), "DefineOrAttach", "DefineAttach",
        "newPropertyName", size, "newPropertyType", "text", "newTextPropertyValue", "M");
    assertEquals("/jsp/productMgr/ProdMgrPCAttDefn.jsp", c.forwardedTo);
    IRdProperty defined = (IRdProperty) ((IDataPropertyList) c.attrs.get("assignedProperties")).getIterator().next();
    assertEquals(size, defined.getName());

    c = call("cmd", "ProdMgrProdAttAssign", "productID", id, "PMSelectedPC", category.toString(), "todoAction", "attach",
        "UnattachedAttributesList", size, "propertyValue", "XL");
    assertEquals("/jsp/productMgr/ProdMgrProdAttAssign.jsp", c.forwardedTo);
    // createAttAssignMap is keyed by attribute name, so the product's value for this attribute
    // must be "XL".
    ProdAttAssignBean value = WebHarness.during(SESSION, "productMgr",
        () -> (ProdAttAssignBean) ProductAttributeHelper.createAttAssignMap(id, null).get(size));
    assertEquals("XL", value.getAttAssignValue());
  }

  @Test
  public void anAttachedAttributesNewValueIsSaved() throws Exception {
    // a category of its own, so the other attribute test's category keeps its one definition
    WebHarness.actAs("admin", "admin123");
    // Made with the administrator's credentials, which are cleared again in the finally block.
    Long fits;
    try {
      fits = CatalogData.category("PMG fits " + RUN, -1L);
    } finally {
      ThreadCredentialCollectionFactory.getInstance().setCollection(null);
    }
    String id = "P9-" + RUN;
    // The product is saved into this category instead of the shared one.
    call(with(DATES, "cmd", "ProdMgrProdGen", "PMTab", "ProdMgrProdNewProd", "OP", "save", "currPC", fits.toString(),
        "productID", id, "productName", "Name " + id, "description", "about " + id, "componentType", "0", "productStatus", "1"));
    String fit = "Fit" + RUN;
    call("cmd", "ProdMgrPCAttDefn", "PMSelectedPC", fits.toString(), "DefineOrAttach", "DefineAttach",
        "newPropertyName", fit, "newPropertyType", "text", "newTextPropertyValue", "Slim");
    call("cmd", "ProdMgrProdAttAssign", "productID", id, "PMSelectedPC", fits.toString(), "todoAction", "attach",
        "UnattachedAttributesList", fit, "propertyValue", "Slim");
    // the page posts name=value of each attached attribute it shows
    Call c = call("cmd", "ProdMgrProdAttAssign", "productID", id, "PMSelectedPC", fits.toString(), "todoAction", "save",
        "propertyValue", fit + "=Loose");
    // The saved value replaces "Slim" with "Loose".
    assertEquals("/jsp/productMgr/ProdMgrProdAttAssign.jsp", c.forwardedTo);
    ProdAttAssignBean value = WebHarness.during(SESSION, "productMgr",
        () -> (ProdAttAssignBean) ProductAttributeHelper.createAttAssignMap(id, null).get(fit));
    assertEquals("Loose", value.getAttAssignValue());
  }

  @Test
  public void searchAdministrationListsAndDeletesIndexSets() throws Exception {
    // An index set written directly, whose generated key is then looked for on the search
    // administration page.
    Long key = WebHarness.during(SESSION, "productMgr", () -> {
      IndexSetBean is = new IndexSetBean();
      is.setName("PMG" + RUN);
      is.setIndexSetPath("pmg" + RUN);
      is.persist();
      return is.getIndexSetKey();
    });
    Call c = call("cmd", "ProdMgrSearchAdmin");
    assertEquals("/jsp/productMgr/ProdMgrSearchAdmin.jsp", c.forwardedTo);
    assertTrue(indexSetKeys(c).contains(key));
    // The delete response already lists the remaining index sets, so no reload is needed.
    c = call("cmd", "ProdMgrSearchAdmin", "OP", "delete", "IndexSetKey", key.toString());
    assertFalse(indexSetKeys(c).contains(key));
  }

  /** The full index build of the search administration: the MaintainIndex message it posts to the program builds a new index set. */
  @Test
  public void searchAdministrationBuildsTheIndex() throws Exception {
    // The number of index sets before the build, so exactly one new set can be checked afterwards.
    int before = indexSetKeys(call("cmd", "ProdMgrSearchAdmin")).size();
    // The store property is read before the message server starts. The finally block stops the
    // server and puts the store back even if the build call fails.
    String store = System.getProperty(ResourceLocator.STORE_PROPERTY);
    HttpServer server = WebHarness.serveMessages();
    Call c;
    try {
      c = call("cmd", "ProdMgrSearchAdmin", "OP", "buildIndex", "UserLogin", "admin", "UserAuthenticator", "admin123");
    } finally {
      server.stop(0);
      WebHarness.setPreferencesStore(store);
    }
    assertEquals("success", c.attrs.get("result"));
    // The build leaves exactly one more index set than before.
    assertEquals(before + 1, indexSetKeys(c).size());
  }

  /**
   * Keys of the index sets the page placed in the indexSets attribute, in list order.
   */
  static List<Long> indexSetKeys(Call c) {
    List<Long> keys = new ArrayList<>();
    for (Object o : (List<?>) c.attrs.get("indexSets")) {
      keys.add(((IBizIndexSet) o).getIndexSetKey());
    }
    return keys;
  }
}
