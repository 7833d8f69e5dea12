/*
 * Exercises the rule screens of a price list as the logged-in administrator. One retail list with
 * a single line for one SKU is seeded. The tests post to the conditional price, auxiliary price,
 * assignment rule, condition detail, rule definition and assignment testing screens through send.
 * They then check either the stored lines or the beans the controller leaves in the request
 * attributes. The assignment rule tests create a rule to get its key and the key of its root
 * condition, then add a condition under that root, so later posts depend on keys returned by
 * earlier ones.
 */
package com.selnolia.reference.apps.pricingMgr.pricingAdmin.controller;

import static com.selnolia.api.apps.pricingMgr.PricingTestData.RUN;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import com.selnolia.api.apps.pricingMgr.PricingTestData;
import com.selnolia.api.apps.pricingMgr.pricingAdmin.IPresPriceListAssignmentCondition;
import com.selnolia.api.apps.pricingMgr.pricingAdmin.IBizPriceListAssignment;
import com.selnolia.api.apps.pricingMgr.pricingAdmin.IBizPriceListAssignmentCondition;
import com.selnolia.api.dataservices.DsQueryOperators;
import com.selnolia.api.dataservices.QueryHelper;
import com.selnolia.bean.simple.CustomerPropertyBean;
import com.selnolia.bean.simple.PriceLineBean;
import com.selnolia.bean.simple.PriceLineListBean;
import com.selnolia.test.WebHarness;
import com.selnolia.test.WebHarness.Call;

/**
 * The price list screens of the rules: conditional and auxiliary prices of a line, and the
 * assignment rules of a list (made, listed, shown and tested against customer attributes).
 */
public class PriceListRuleScreensTest {

  static Map<String, Object> admin = new HashMap<>();
  static Long list;
  /**
   * The seeded main line; its key addresses the auxiliary price screen.
   */
  static PriceLineBean line;
  static String sku = "PRE-L-" + RUN;

  @BeforeClass
  public static void data() throws Exception {
    WebHarness.start();
    Long partner = PricingTestData.partner("PRE Rules Admin");
    list = PricingTestData.priceList("PRE rule screens", "USD", PricingTestData.retail(), 99L, partner);
    line = PricingTestData.line(list, sku, 0, 50, 0, 0);
    WebHarness.login(admin, "enterpriseMgr", "admin", "admin123");
  }

  static Call send(String... params) throws Exception {
    Call c = WebHarness.post(admin, "enterpriseMgr", params);
    // params[1] is the command, so a post of cmd=X must forward to X.jsp.
    assertEquals("/jsp/pricingMgr/" + params[1] + ".jsp", c.forwardedTo);
    return c;
  }

  /**
   * Lines of the test SKU with the given rule type, on any price list, since the query does not
   * filter by list.
   */
  static PriceLineListBean lines(long ruleType) throws Exception {
    PriceLineListBean lines = new PriceLineListBean();
    lines.restore(PricingTestData.context(), QueryHelper.joinWhereClauses(QueryHelper.newWhereClause("SKU", DsQueryOperators.EQUALS, sku), DsQueryOperators.AND,
        QueryHelper.newWhereClause("RuleType", DsQueryOperators.EQUALS, ruleType)));
    return lines;
  }

  @Test
  public void conditionalPricesOfALine() throws Exception {
    // Both rule slots of the form below refer to this one condition rule.
    long rule = PricingTestData.conditionRule("PartnerTypeCode", "3", "7");
    // Fields shared by every post to the conditional price screen; each call appends its own
    // action.
    String[] base = {"cmd", "PriceLineRule", "priceListKey", list.toString(), "SKU", sku, "RuleKey1", "" + rule, "RuleKey2", "" + rule};
    Call c = send(concat(base, "actionType", "getConditionalRules"));
    assertNotNull(c.attrs.get("conditionalPriceList"));
    // counter 2 posts two option rows, but only row 0 has a value (a discount of -15), so only one
    // conditional line is expected.
    send(concat(base, "actionType", "saveConditionalRules", "counter", "2", "discount_0", "-15", "lumpsum_0", "",
        "discount_1", "", "lumpsum_1", ""));
    // The saved conditional line is looked up under rule type 2.
    PriceLineListBean conditional = lines(2);
    assertEquals("one option priced", 1, conditional.getCount());
    PriceLineBean saved = (PriceLineBean) conditional.getIterator().next();
    assertEquals(-15.0, saved.getDiscount().doubleValue(), 0.001);
    // The saved line keeps the condition rule's key in its rule variable.
    assertEquals(Long.valueOf(rule), saved.getRuleVariable());
  }

  @Test
  public void auxiliaryPricesOfALine() throws Exception {
    // the seeded price type (a fresh database has it)
    long monthly = 1;
    String[] base = {"cmd", "AuxPricesEdit", "PriceListKey", list.toString(), "PriceLineKey", line.getPriceListLineKey().toString(),
        "SKU", sku, "SupplierKey", "99", "PricingStatus", "1"};
    Call c = send(concat(base, "operation", "get"));
    assertNotNull(c.attrs.get("AuxPricelines"));
    // Row 0 is checked, with an empty line key and a price of 9.5 under the price type monthly.
    send(concat(base, "operation", "update", "pricetype0", "" + monthly, "Checkbox_0", "on", "linekey0", "", "linePrice0", "9.5"));
    PriceLineListBean aux = new PriceLineListBean();
    // Queries by SKU alone and scans every line, since the check needs the line whose price type
    // and price both match.
    aux.restore(PricingTestData.context(), QueryHelper.newWhereClause("SKU", DsQueryOperators.EQUALS, sku));
    boolean found = false;
    for (java.util.Iterator it = aux.getIterator(); it.hasNext();) {
      PriceLineBean l = (PriceLineBean) it.next();
      // 9.5 is exact in binary, so the == comparison holds.
      found |= Long.valueOf(monthly).equals(l.getPTypeCode()) && l.getUnitListPrice().doubleValue() == 9.5;
    }
    assertTrue("the monthly price of the line is stored", found);
  }

  @Test
  public void assignmentRulesOfAList() throws Exception {
    // Date, trigger and list fields posted with each rule request of this test.
    String[] dates = {"EffectiveMonth", "0", "EffectiveDate", "1", "EffectiveYear", "2000", "ExpirationMonth", "11",
        "ExpirationDate", "31", "ExpirationYear", "2099", "trigger", "1", "priceListKey", list.toString()};
    // Creates the rule; the response carries the rule and its root fragment, whose keys the next
    // posts use.
    Call c = send(concat(concat(new String[] {"cmd", "CreateNewPricingRule", "op", "saveNewRuleandReturn", "NewDescription", "d", "NewName",
        "volume " + RUN}, dates)));
    Long rule = ((IBizPriceListAssignment) c.attrs.get("IPresPriceListAssignment")).getPLAKey();
    assertNotNull(rule);
    // the page shows the rule's (AND) root fragment: a new condition is added under it
    Long rootKey = ((IBizPriceListAssignmentCondition) c.attrs.get("VM_RuleFragment")).getPLAConditionKey();
    // fragmentId -1 with fragParentId set to the root key adds a condition under the root
    // comparing the sum of _orderVolume with the literal 1000.
    c = send(concat(new String[] {"cmd", "CreateNewPricingRule", "op", "saveCondition", "ruleId", rule.toString(),
        "fragmentId", "-1", "fragParentId", rootKey.toString(), "function1", "sum", "property1", "_orderVolume", "operator", "3",
        "function2", "literal", "literalValue", "1000", "nullAction", "1"}, dates));
    // The added condition is the first child of the root.
    IPresPriceListAssignmentCondition condition = (IPresPriceListAssignmentCondition)
        ((IBizPriceListAssignment) c.attrs.get("IPresPriceListAssignment")).getRootCondition().getChildren().get(0);
    assertEquals("_orderVolume", condition.getProperty1());

    // Reopens the condition by its key; FRAG_FUNC1 must echo the function posted for it.
    c = send("cmd", "ConditionDetail", "op", "editCondition", "ruleId", rule.toString(), "fragmentId",
        ((IBizPriceListAssignmentCondition) condition).getPLAConditionKey().toString(),
        "priceListKey", list.toString());
    assertEquals("sum", c.attrs.get("FRAG_FUNC1"));

    // Saves the list's rule definitions with this rule in editSequence and its disableCheckPoint
    // field set.
    c = send("cmd", "PricingRuleDefinition", "priceListKey", list.toString(), "op", "save", "editSequence", rule.toString(),
        "disableCheckPoint" + rule, "1");
    // The literal test builds its rule on another list, so this list keeps exactly the one rule
    // made above.
    assertEquals(1, ((List) c.attrs.get("RuleDefinitions")).size());
    assertEquals(Long.valueOf(2), new com.selnolia.apps.pricingMgr.pricingAdmin.bizAPI.BizPriceListAssignment(rule)
        .getPriceListAssignmentBean().getPrStatus());
  }

  @Test
  public void aLiteralEqualToACustomerPropertyKeyStaysTheLiteral() throws Exception {
    CustomerPropertyBean p = new CustomerPropertyBean();
    p.setName("PRE" + RUN + ".tier");
    p.setPropertyType(1L);
    p.persist(PricingTestData.context());
    // The property's own key becomes the literal value, so a condition that read the literal as a
    // property key would change it.
    String literal = p.getCustomerPropertyKey().toString();
    // A separate list, so this rule does not add to the rule count asserted in
    // assignmentRulesOfAList.
    Long other = PricingTestData.priceList("PRE rule literal", "USD", PricingTestData.retail(), 99L, null);
    String[] dates = {"EffectiveMonth", "0", "EffectiveDate", "1", "EffectiveYear", "2000", "ExpirationMonth", "11",
        "ExpirationDate", "31", "ExpirationYear", "2099", "trigger", "1", "priceListKey", other.toString()};
    Call c = send(concat(concat(new String[] {"cmd", "CreateNewPricingRule", "op", "saveNewRuleandReturn", "NewDescription", "d", "NewName",
        "tier " + RUN}, dates)));
    Long rule = ((IBizPriceListAssignment) c.attrs.get("IPresPriceListAssignment")).getPLAKey();
    Long rootKey = ((IBizPriceListAssignmentCondition) c.attrs.get("VM_RuleFragment")).getPLAConditionKey();
    c = send(concat(new String[] {"cmd", "CreateNewPricingRule", "op", "saveCondition", "ruleId", rule.toString(),
        "fragmentId", "-1", "fragParentId", rootKey.toString(), "function1", "sum", "property1", "_orderVolume", "operator", "3",
        "function2", "literal", "literalValue", literal, "nullAction", "1"}, dates));
    IPresPriceListAssignmentCondition condition = (IPresPriceListAssignmentCondition)
        ((IBizPriceListAssignment) c.attrs.get("IPresPriceListAssignment")).getRootCondition().getChildren().get(0);
    assertEquals("the literal compared with", literal, condition.getProperty2());
  }

  @Test
  public void assignmentTestingWithCustomerAttributes() throws Exception {
    CustomerPropertyBean p = new CustomerPropertyBean();
    p.setName("PRE" + RUN + ".orderVolume");
    p.setPropertyType(1L);
    p.persist(PricingTestData.context());
    // A plain first visit to the testing screen, before any property is attached.
    send("cmd", "PricelistAssignmentTesting");
    // Attaches the new property with the value 1500.
    send("cmd", "PricelistAssignmentTesting", "fromPage", "1", "todoAction", "attach", "propName", p.getName(),
        "propVal", "1500");
    // testLists receives the property name and its value joined by '+' in propVal.
    Call c = send("cmd", "PricelistAssignmentTesting", "fromPage", "1", "todoAction", "testLists", "propVal",
        p.getName() + "+1500");
    assertNotNull("the price lists that pass the rules", c.attrs.get("priceLists"));
    assertNotNull(c.attrs.get("testTrace"));
  }

  static String[] concat(String[] a, String... b) {
    // Copies a into a longer array and then appends b; for example, lengths 3 and 2 give 5, with b
    // at indexes 3 and 4.
    String[] r = java.util.Arrays.copyOf(a, a.length + b.length);
    System.arraycopy(b, 0, r, a.length, b.length);
    return r;
  }
}
