/*
 * Tests authoring of one laptop model through the object manager. A single @BeforeClass imports
 * the laptop into a time-named group, and every test works on that shared model, reloading objects
 * by id to check what was stored. The tests change descriptions and add a rule, set product names,
 * store a unit, copy and remove a model, check copy name conflicts and run cycle detection. The
 * tests share and change one model and JUnit sets no order among them, so they address items by
 * position: child 0 of the root is the memory class, and its children are M8 then M16.
 */
package com.selnolia.apps.visualModeler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Locale;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.selnolia.api.apps.visualModeler.IBizItem;
import com.selnolia.api.apps.visualModeler.IBizModel;
import com.selnolia.api.apps.visualModeler.IBizModelGroup;
import com.selnolia.api.apps.visualModeler.IBizModelGroupsAndModels;
import com.selnolia.api.apps.visualModeler.IBizPropValue;
import com.selnolia.api.apps.visualModeler.IBizProperty;
import com.selnolia.api.apps.visualModeler.IBizRule;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.apps.visualModeler.bean.BizItem;
import com.selnolia.apps.visualModeler.util.ConflictResolver;
import com.selnolia.apps.visualModeler.util.CycleDetection;
import com.selnolia.reference.apps.visualModeler.ImportVisualModeler;
import com.selnolia.test.WebHarness;

/**
 * Authoring through the visual modeler's business objects, on the laptop model of
 * src/test/resources/vm/Laptop.xml in a model group of its own: change, copy and delete, the
 * conflicts a copy reports and the subassembly cycles that block a translation.
 */
public class ModelAuthoringTest {

  /**
   * Read when the class loads, before importLaptop switches the default to US, so restoreLocale
   * can put the earlier default back.
   */
  private static final Locale locale = Locale.getDefault();
  /**
   * Group and model imported once and shared by every test. changesAreSaved and
   * aChangedProductNameIsSaved change this model in place.
   */
  private static IBizModelGroup group;
  private static IBizModel model;

  @BeforeClass
  public static void importLaptop() throws Exception {
    Locale.setDefault(Locale.US);
    WebHarness.actAs("admin", "admin123");
    group = VisualModelerTest.newGroup("vmAuthor" + System.currentTimeMillis());
    model = VisualModelerTest.importInto(group, null);
  }

  @AfterClass
  public static void restoreLocale() {
    Locale.setDefault(locale);
  }

  /**
   * Fetches a new copy of the group by id, so the find methods see stored state and not the state
   * of an object already in hand.
   */
  private static IBizModelGroup reload(IBizModelGroup g) throws Exception {
    return (IBizModelGroup) OMWrapper.getObject(IBizModelGroup.class, g.getId());
  }

  @Test
  public void changesAreSaved() throws Exception {
    WebHarness.actAs("admin", "admin123");
    // The model is re-read by id so the edits apply to its stored state.
    IBizModel m = (IBizModel) OMWrapper.getObject(IBizModel.class, model.getId());
    m.setDescription("Laptop, changed");
    m.update();
    // Root, then its first child (the memory class), then that class's first child, M8.
    IBizItem m8 = (IBizItem) ((IBizItem) ((IBizItem) m.getRootItem()).getChildren().get(0)).getChildren().get(0);
    m8.setItemDescription("8 GB, changed");
    m8.update();
    // getObject with no id gives a new, unsaved rule. create stores it with the model's id as its
    // parent key.
    IBizRule rule = (IBizRule) OMWrapper.getObject(IBizRule.class);
    rule.setParentKey(m.getId());
    rule.setName("NoteMemory");
    rule.setTrigger(1L);
    rule.create();

    // Re-read once more so the asserts check persisted values and not the edited objects.
    m = (IBizModel) OMWrapper.getObject(IBizModel.class, model.getId());
    assertEquals("Laptop, changed", m.getDescription());
    assertEquals("8 GB, changed", ((IBizItem) OMWrapper.getObject(IBizItem.class, m8.getId())).getItemDescription());
    assertNotNull(m.findRuleInThisModel("NoteMemory"));
  }

  @Test
  public void aChangedProductNameIsSaved() throws Exception {
    WebHarness.actAs("admin", "admin123");
    IBizItem root = (IBizItem) ((IBizModel) OMWrapper.getObject(IBizModel.class, model.getId())).getRootItem();
    // Child 1 of the memory class is M16. Only its id is kept, and each step below fetches the
    // item again, so each setProductName starts from what is stored.
    Long m16 = ((IBizItem) ((IBizItem) root.getChildren().get(0)).getChildren().get(1)).getId();
    ((IBizItem) OMWrapper.getObject(IBizItem.class, m16)).setProductName("16 GB module");
    // The item now has the value, so this second name replaces it.
    ((IBizItem) OMWrapper.getObject(IBizItem.class, m16)).setProductName("16 GB memory module");
    // The product name is read back as the item's property value under the key "UI: PRODUCT NAME".
    IBizPropValue name = (IBizPropValue) ((IBizItem) OMWrapper.getObject(IBizItem.class, m16)).getPropValue("UI: PRODUCT NAME");
    assertEquals("16 GB memory module", name.getValue());
  }

  @Test
  public void aUnitStoredLaterIsInTheModelsXML() throws Exception {
    WebHarness.actAs("admin", "admin123");
    // Uses a new group and its own laptop, so the shared model's M8 is not touched.
    IBizModel laptop = VisualModelerTest.importInto(VisualModelerTest.newGroup("vmLater" + System.currentTimeMillis()), null);
    IBizItem m8 = (IBizItem) ((IBizItem) ((IBizItem) laptop.getRootItem()).getChildren().get(0)).getChildren().get(0);
    // Stored after the values of M16, so M8's values are not side by side in the version.
    m8.setProductUOM("BOX");
    StringBuffer xml = new StringBuffer();
    ((IBizModel) OMWrapper.getObject(IBizModel.class, laptop.getId())).toXML(xml, 0, null);
    // Cuts from M8's opening tag up to the first "</item>" in the buffer, which must come after
    // that tag for substring to work.
    String m8xml = xml.substring(xml.indexOf("<item name=\"M8\""), xml.indexOf("</item>"));
    // The new unit BOX must be there and EACH must not be.
    assertTrue(m8xml, m8xml.contains("value=\"BOX\"") && !m8xml.contains("value=\"EACH\""));
  }

  @Test
  public void copiedModelIsACopyAndIsDeletedAlone() throws Exception {
    WebHarness.actAs("admin", "admin123");
    IBizModelGroup dest = VisualModelerTest.newGroup("vmCopy" + System.currentTimeMillis());
    // The same ids are fetched as IBizModelGroupsAndModels, both for the destination group and for
    // the source model.
    IBizModelGroupsAndModels destMGM = (IBizModelGroupsAndModels) OMWrapper.getObject(IBizModelGroupsAndModels.class, dest.getId());
    IBizModelGroupsAndModels src = (IBizModelGroupsAndModels) OMWrapper.getObject(IBizModelGroupsAndModels.class, model.getId());
    assertTrue(destMGM.canCopy(model.getId()));
    // Copies the shared laptop under dest with the new name LaptopCopy, passing an empty
    // Hashtable.
    destMGM.copyChild(src, "LaptopCopy", true, new Hashtable());

    IBizModel copy = (IBizModel) reload(dest).findModelInThisModelGroup("LaptopCopy");
    assertNotNull(copy);
    IBizItem root = (IBizItem) copy.getRootItem();
    // The copy keeps both items of the memory class.
    assertEquals(2, ((IBizItem) root.getChildren().get(0)).getChildren().size());
    IBizProperty memory = (IBizProperty) copy.findProperty("memory");
    assertNotNull(memory);

    // remove returns 0 here. Afterwards dest no longer has the copy, while the shared group still
    // has the original Laptop.
    assertEquals(0, ((com.selnolia.apps.visualModeler.bean.BizModel) copy).remove());
    assertNull(reload(dest).findModelInThisModelGroup("LaptopCopy"));
    assertNotNull(reload(group).findModelInThisModelGroup("Laptop"));
  }

  @Test
  public void copyingUnderAnItemReportsNameConflicts() throws Exception {
    WebHarness.actAs("admin", "admin123");
    // Cast to the BizItem bean, which provides doNameConflictsExist.
    BizItem root = (BizItem) ((IBizModel) OMWrapper.getObject(IBizModel.class, model.getId())).getRootItem();
    IBizItem memory = (IBizItem) root.getChildren().get(0);
    ArrayList<ConflictResolver> conflicts = new ArrayList<>();
    // Copying the memory class under the root under its own name clashes with the class itself,
    // and the conflict list gets a message for it. The name Memory2 gives no conflict.
    assertTrue(root.doNameConflictsExist(memory, "Memory", conflicts));
    assertEquals("The Option Class Memory cannot be copied: the Option Class Memory has the same name.",
        conflicts.get(0).getMessage());
    assertFalse(root.doNameConflictsExist(memory, "Memory2", new ArrayList<>()));
  }

  @Test
  public void subassemblyCyclesAreDetected() throws Exception {
    WebHarness.actAs("admin", "admin123");
    // The laptop has no cycle, so detectCycle returns null.
    assertNull(new CycleDetection().detectCycle(model));
    // Cycle.xml is imported with no group id and lands below the root, where the Cyc group is then
    // looked up.
    new ImportVisualModeler().importXML(new FileInputStream("src/test/resources/vm/Cycle.xml"), null, 0, true);
    IBizModelGroup root = (IBizModelGroup) ((IBizModelGroup) OMWrapper.getObject(IBizModelGroup.class)).getRootModelGroup();
    IBizModel cycA = (IBizModel) ((IBizModelGroup) root.findModelGroup("Cyc", true)).findModelInThisModelGroup("CycA", true);
    // CycA's cycle comes back as a list with one entry.
    assertEquals(1, new CycleDetection().detectCycle(cycA).size());
  }
}
