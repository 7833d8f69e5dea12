/*
 * Drives the visual modeler's enterpriseMgr screens against one imported laptop model. The class
 * setup switches the default locale to US and, acting as admin, imports the model into a new
 * group. It records the ids of the root item, its first grandchild and the first rule, and logs in
 * the one session that every request reuses; the teardown puts the locale back. get() requires
 * HTTP 200, and assertJsp checks the forward target. Tests that read model objects directly call
 * actAs again first, and two tests import further models of their own.
 */
package com.selnolia.reference.apps.visualModeler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.selnolia.api.apps.visualModeler.IBizItem;
import com.selnolia.api.apps.visualModeler.IBizModel;
import com.selnolia.api.apps.visualModeler.IBizModelGroup;
import com.selnolia.api.apps.visualModeler.IBizProperty;
import com.selnolia.api.apps.visualModeler.IBizRule;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.apps.visualModeler.VisualModelerTest;
import com.selnolia.reference.appservices.productService.controller.TreeViewController;
import com.selnolia.test.WebHarness;
import com.selnolia.test.WebHarness.Call;

/**
 * The visual modeler's screens on the laptop model (src/test/resources/vm/Laptop.xml) of a model
 * group of their own: model root ROOT, memory class, its item M8, the model's rule SumMemory.
 */
public class VisualModelerControllersTest {

  /**
   * Saved before importLaptop changes the default, so restoreLocale can put it back.
   */
  private static final Locale locale = Locale.getDefault();
  /**
   * Shared by every test and logged in once at the end of importLaptop.
   */
  private static final Map<String, Object> session = new HashMap<>();
  private static IBizModelGroup group;
  private static IBizModel model;
  private static String root, item, rule;

  @BeforeClass
  public static void importLaptop() throws Exception {
    // Set first in the setup, so the import and every later request run in the US locale.
    Locale.setDefault(Locale.US);
    WebHarness.actAs("admin", "admin123");
    group = VisualModelerTest.newGroup("vmScreens" + System.currentTimeMillis());
    model = VisualModelerTest.importInto(group, null);
    IBizItem rootItem = (IBizItem) model.getRootItem();
    root = rootItem.getId().toString();
    // Takes the root's first child, then that child's first child.
    item = ((IBizItem) ((IBizItem) rootItem.getChildren().get(0)).getChildren().get(0)).getId().toString();
    // The model's first rule, which the rule screens and rule-set attach use.
    rule = ((IBizRule) model.getRules().get(0)).getId().toString();
    WebHarness.login(session, "enterpriseMgr", "admin", "admin123");
  }

  @AfterClass
  public static void restoreLocale() {
    Locale.setDefault(locale);
  }

  /**
   * Sends the request through the shared session and fails the test unless the status is 200.
   */
  private static Call get(String... nameValues) throws Exception {
    Call c = WebHarness.get(session, "enterpriseMgr", nameValues);
    assertEquals(200, c.status);
    return c;
  }

  private static void assertJsp(String jsp, Call c) {
    assertEquals("/jsp/visualModeler/" + jsp + ".jsp", c.forwardedTo);
  }

  @Test
  public void propertiesAreDefinedAttachedAndComposed() throws Exception {
    // op 0 with a new name, a type and a text value defines the property weight on the root. The
    // model is then reloaded to check its stored default "1".
    Call c = get("cmd", "DefineProperties", "entityId", root, "entityType", "ModRoot", "op", "0",
        "newPropertyName", "weight", "newPropertyType", "0", "newTextPropertyValue", "1");
    assertJsp("DefineProperties", c);
    // The direct object lookup after the web request runs as admin again.
    WebHarness.actAs("admin", "admin123");
    IBizProperty weight = (IBizProperty) ((IBizModel) OMWrapper.getObject(IBizModel.class, model.getId()))
        .findPropertyInThisModel("weight");
    assertNotNull(weight);
    assertEquals("1", weight.getPropertyBean().getDefaultValue());
    c = get("cmd", "DefineProperties", "entityId", root, "entityType", "ModRoot", "sorttype", "ptype");
    // Sorting by ptype still returns at least three properties.
    assertTrue(((List<?>) c.attrs.get("properties")).size() >= 3);

    assertJsp("AttachProperties", get("cmd", "AttachProperties", "entityId", item, "entityType", "OI"));
    c = get("cmd", "PropertyComposer", "entityId", item, "entityType", "OI");
    assertJsp("PropertyComposer", c);
    assertNotNull(c.attrs.get("propsInScope"));
    c = get("cmd", "FormulaComposer", "entityId", item, "entityType", "OI", "isTextField", "false");
    // With isTextField false, the formula composer redirects to the numeric property editor
    // instead of forwarding to a page.
    assertEquals("/enterpriseMgr/dispatch?cmd=NumericPropertyEditor", c.redirect);
  }

  @Test
  public void rulesAndRuleSetsAreShown() throws Exception {
    // FragmentDetail for the model's rule puts the rule's infix expression and name into request
    // attributes.
    Call c = get("cmd", "FragmentDetail", "ruleId", rule, "entityId", model.getId().toString(),
        "parentId", model.getId().toString(), "entityType", "Mod");
    assertJsp("FragmentDetail", c);
    assertEquals("(count(memory) > 0)", c.attrs.get("VM_FragInfix"));
    assertEquals("SumMemory", c.attrs.get("VM_RuleName"));
    assertJsp("RuleDefinition", get("cmd", "RuleDefinition", "ruleId", rule, "entityId", root, "entityType", "ModRoot"));
    assertJsp("CreateNewRule", get("cmd", "CreateNewRule", "parentId", model.getId().toString()));
    assertJsp("FiringSequence", get("cmd", "FiringSequence", "entityId", item, "entityType", "OI"));
    assertJsp("RuleSetDefinition", get("cmd", "RuleSetDefinition"));

    // A rule set is made, then the model's rule is attached to it.
    c = get("cmd", "CreateNewRuleSet", "op", "saveNewRule", "NewName", "vmSet" + System.currentTimeMillis(),
        "EffectiveMonth", "0", "EffectiveDate", "1", "EffectiveYear", "2020",
        "ExpirationMonth", "11", "ExpirationDate", "31", "ExpirationYear", "2099");
    // The new set's id comes back in VM_RuleSetId. The model's rule is attached with sequence 1
    // and priority 10, after which the set lists exactly one item rule.
    assertJsp("CreateNewRuleSet", c);
    String set = c.attrs.get("VM_RuleSetId").toString();
    c = get("cmd", "CreateNewRuleSet", "op", "attach", "ruleSetId", set, "UnattachedRulesList", rule,
        "newSequenceNo", "1", "rulepriority", "10", "newItemRuleStartDate", "1", "newItemRuleStartMonth", "1",
        "newItemRuleStartYear", "2020", "newItemRuleEndDate", "31", "newItemRuleEndMonth", "12", "newItemRuleEndYear", "2099");
    assertEquals(1, ((List<?>) c.attrs.get("itemRules")).size());
  }

  @Test
  public void ruleSavedFromTheScreenWithoutParentIdIsStored() throws Exception {
    // A separate model is imported here, so the rule changed by this test is not the shared one.
    WebHarness.actAs("admin", "admin123");
    IBizModel m = VisualModelerTest.importInto(VisualModelerTest.newGroup("vmRuleSave" + System.currentTimeMillis()), null);
    String r = ((IBizRule) m.getRules().get(0)).getId().toString();
    String mRoot = ((IBizItem) m.getRootItem()).getId().toString();
    // A save with editSequence naming the rule and disableCheckPoint<id>=1, and with no parentId,
    // stores the rule as disabled; it is read back as DisableFlg Y.
    assertJsp("RuleDefinition", get("cmd", "RuleDefinition", "op", "save", "entityId", mRoot, "entityType", "ModRoot",
        "editSequence", r, "disableCheckPoint" + r, "1"));
    WebHarness.actAs("admin", "admin123");
    assertEquals("Y", ((IBizRule) OMWrapper.getObject(IBizRule.class, Long.valueOf(r))).getDisableFlg());
  }

  @Test
  public void displayAndInterfacePropertiesAreShown() throws Exception {
    assertJsp("ModelDisplayProps", get("cmd", "ModelDisplayProps", "entityId", root, "parentId", root));
    assertJsp("OIDisplayProps", get("cmd", "OIDisplayProps", "entityId", item, "parentId", item));
    assertJsp("IOProperties", get("cmd", "IOProperties", "entityId", root, "entityType", "ModRoot"));
    assertJsp("ModelGridProperties", get("cmd", "ModelGridProperties", "entityId", root));
    Call c = get("cmd", "ModelPreview", "entityId", root, "entityType", "ModRoot");
    assertJsp("ModelPreview", c);
    assertEquals(1, c.attrs.get("containsoc"));
    assertEquals(2, c.attrs.get("containsoi"));
    assertEquals(0, c.attrs.get("referenced"));
    assertJsp("MGModelPicker", get("cmd", "MGModelPicker"));
    // WorksheetExport is checked by its gridColumns attribute rather than by a forward target.
    assertNotNull(get("cmd", "WorksheetExport", "entityId", root).attrs.get("gridColumns"));
  }

  @Test
  public void modelPickerOfCompiledModelsLeavesOutUncompiledOnesBelowTheTop() throws Exception {
    WebHarness.actAs("admin", "admin123");
    IBizModelGroup g = VisualModelerTest.newGroup("vmPicker" + System.currentTimeMillis());
    IBizModel laptop = VisualModelerTest.importInto(g, null);
    // top is the new group's parent. It serves once as the entry and once as the first expanded
    // id, and the new group is expanded in both calls.
    String top = g.getParentId().toString(), open = g.getId().toString();
    // From the root group's entry, and from the top of the tree; the new group is open in both.
    Call[] calls = {get("cmd", "MGModelPicker", "UI_E_PARAM", "showCompiled|yes", "entityId", top, "expandIds", open),
        get("cmd", "MGModelPicker", "UI_E_PARAM", "showCompiled|yes", "expandIds", top + "," + open)};
    // In each call the new group must appear among the row ids, and the freshly imported,
    // uncompiled model must not.
    for (Call c : calls) {
      List<String> ids = new ArrayList<>();
      for (Object row : (List<?>) c.attrs.get("treeViewRows")) {
        ids.add(((TreeViewController.TreeRow) row).getEntity().getID());
      }
      assertTrue(ids.toString(), ids.contains(open));
      assertFalse(ids.toString(), ids.contains(laptop.getId().toString()));
    }
  }

  @Test
  public void compileAllAndOfflineBuildsArePostedAsJobs() throws Exception {
    // Without op, CompileAll only shows its screen.
    assertJsp("CompileAll", get("cmd", "CompileAll"));
    // The compile-all message goes to the program's message URL in the background; the job is
    // followed on the status page.
    Call c = get("cmd", "CompileAll", "op", "compile", "currentEntityId", group.getId().toString());
    assertTrue(c.redirect, c.redirect.startsWith("/enterpriseMgr/dispatch?cmd=CompileAllStatus&op=status&jobId="));
    // indexOf finds where jobId= starts, and 6 skips its six characters, so the rest of the
    // redirect is the job id. CompileAllStatus then returns a jobStatus for it.
    String job = c.redirect.substring(c.redirect.indexOf("jobId=") + 6);
    c = get("cmd", "CompileAllStatus", "op", "status", "jobId", job);
    assertJsp("CompileAllStatus", c);
    assertNotNull(c.attrs.get("jobStatus"));
    // This command takes an upper-case OP. It forwards to the offline manager page with result
    // success.
    c = get("cmd", "OfflineManagement", "OP", "buildOfflineData");
    assertEquals("/jsp/offlineMgr/OfflineManagement.jsp", c.forwardedTo);
    assertEquals("success", c.attrs.get("result"));
  }
}
