package com.selnolia.apps.visualModeler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;

import com.selnolia.api.apps.visualModeler.IBizItem;
import com.selnolia.api.apps.visualModeler.IBizModel;
import com.selnolia.api.apps.visualModeler.IBizModelGroup;
import com.selnolia.api.apps.visualModeler.IBizRule;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.api.resourceLocator.ResourceLocator;
import com.selnolia.api.xml.XMLUtils;
import com.selnolia.apps.visualModeler.dataSynd.ExportVisualModeler;
import com.selnolia.apps.visualModeler.dataSynd.ImportConflictInfo;
import com.selnolia.reference.apps.visualModeler.ImportVisualModeler;
import com.selnolia.api.appservices.rulesEngine.RuleEngineStateEntry;
import com.selnolia.test.WebHarness;
import com.selnolia.test.WebHarness.Call;

/**
 * The visual modeler's model of a laptop (src/test/resources/vm/Laptop.xml: a memory class with
 * two items, the properties memory and totalMemory, the rule SumMemory) imported into a model
 * group of its own, translated into a configurator model, exported and imported again.
 */
public class VisualModelerTest {

  private static final Locale locale = Locale.getDefault();
  private static final Map<String, Object> session = new HashMap<>();
  private static String groupName;
  private static IBizModelGroup group;
  private static IBizModel model;

  /** A new model group below the root. */
  public static IBizModelGroup newGroup(String name) throws Exception {
    IBizModelGroup root = (IBizModelGroup) ((IBizModelGroup) OMWrapper.getObject(IBizModelGroup.class)).getRootModelGroup();
    IBizModelGroup g = (IBizModelGroup) OMWrapper.getObject(IBizModelGroup.class);
    g.setParentId(root.getId());
    g.setName(name);
    g.setDescription("test group");
    g.setType(0L);
    g.create();
    return g;
  }

  public static IBizModel importInto(IBizModelGroup g, Document doc) throws Exception {
    if (doc == null) {
      new ImportVisualModeler().importXML(new FileInputStream("src/test/resources/vm/Laptop.xml"), g.getId(), 1, false);
    } else {
      new ImportVisualModeler().importXMLDocument(doc, g.getId(), 1, false);
    }
    IBizModelGroup reloaded = (IBizModelGroup) OMWrapper.getObject(IBizModelGroup.class, g.getId());
    return (IBizModel) reloaded.findModelInThisModelGroup("Laptop");
  }

  @BeforeClass
  public static void importLaptop() throws Exception {
    // The stored texts are localized: the web sessions' locale (en_US) also outside requests.
    Locale.setDefault(Locale.US);
    WebHarness.actAs("admin", "admin123");
    groupName = "vmTest" + System.currentTimeMillis();
    group = newGroup(groupName);
    model = importInto(group, null);
    WebHarness.login(session, "enterpriseMgr", "admin", "admin123");
  }

  @AfterClass
  public static void cleanUp() throws Exception {
    Locale.setDefault(locale);
    // The translated model and the rule classes compiled from it.
    File dir = new File(ResourceLocator.getDeployedDir(), "WEB-INF/data/config/en_US/Selnolia/" + groupName);
    String rules = "renUSLaptop_" + ((IBizItem) model.getRootItem()).getId() + "_";
    List<File> files = new ArrayList<>();
    for (File d : new File[] {dir, new File(ResourceLocator.getDeployedDir(), "WEB-INF/classes/com/selnolia/apps/configurator/rules")}) {
      File[] in = d.listFiles();
      for (int i = 0; in != null && i < in.length; i++) {
        if (d == dir || in[i].getName().startsWith(rules)) {
          files.add(in[i]);
        }
      }
    }
    for (File f : files) {
      f.delete();
    }
    dir.delete();
    dir.getParentFile().delete();
  }

  private static String names(List<?> items) {
    List<String> ret = new ArrayList<>();
    for (Object o : items) {
      ret.add(((IBizItem) o).getItemName());
    }
    return ret.toString();
  }

  @Test
  public void importStoresTheModelAndTheConfiguratorRunsItsTranslation() throws Exception {
    WebHarness.actAs("admin", "admin123");
    assertNotNull(model);
    IBizItem root = (IBizItem) model.getRootItem();
    assertEquals("[Memory]", names(root.getChildren()));
    assertEquals("[M8, M16]", names(((IBizItem) root.getChildren().get(0)).getChildren()));
    assertEquals("SumMemory", ((IBizRule) model.getRules().get(0)).getName());
    assertNotNull(model.findPropertyInThisModel("totalMemory"));

    Call c = WebHarness.get(session, "enterpriseMgr", "cmd", "ModRootGI", "entityId", root.getId().toString(),
        "parentId", root.getId().toString(), "OP", "translate");
    assertEquals("Translation succeeded.", c.attrs.get("status"));
    assertTrue(new File(ResourceLocator.getDeployedDir(), "WEB-INF/data/config/en_US/Selnolia/" + groupName + "/Laptop.xml").exists());

    // The rule's sum over the picked item: M16 is item 3 of the memory class (control 1).
    c = WebHarness.post(session, "enterpriseMgr", "cmd", "Configurator", "Model", "Selnolia/" + groupName + "/Laptop",
        "first", "false", "control1", "item3", "quantity3", "1", "usage", "1");
    Object total = null;
    for (Object o : (List<?>) c.attrs.get("properties")) {
      RuleEngineStateEntry e = (RuleEngineStateEntry) o;
      if (e.getProperty().getName().equals("totalMemory")) {
        total = e.getProperty().getValue();
      }
    }
    assertEquals(16.0, total);
  }

  /** The exported XML without the attributes that differ between copies (keys, dates, paths). */
  private static String export(IBizModel m) throws Exception {
    Document doc = new ExportVisualModeler().export(m.getId(), "Model", false, false);
    return XMLUtils.DOMtoString(doc).replaceAll(" (ID|PATH|BEGINDATE|ENDDATE)=\"[^\"]*\"", "");
  }

  @Test
  public void exportAndImportInAnotherGroupGiveTheSameModel() throws Exception {
    WebHarness.actAs("admin", "admin123");
    String exported = export(model);
    assertTrue(exported, exported.contains("NAME=\"totalMemory\"") && exported.contains("PROPVALUE=\"sum(memory)\""));
    IBizModel copy = importInto(newGroup(groupName + "b"), new ExportVisualModeler().export(model.getId(), "Model", false, false));
    assertEquals(exported, export(copy));
  }

  @Test
  public void importIntoTheSameGroupReportsItsConflicts() throws Exception {
    WebHarness.actAs("admin", "admin123");
    Document doc = new ExportVisualModeler().export(model.getId(), "Model", false, false);
    ImportConflictInfo conflicts = new ImportVisualModeler().checkForConflicts(doc, group.getId(), 1);
    assertEquals(1, conflicts.getConflictingModels().size());
    assertEquals(0, new ImportVisualModeler().checkForConflicts(doc, newGroup(groupName + "c").getId(), 1).getConflictingModels().size());

    // Not a visual modeler file, or no group to import into: refused.
    doc.renameNode(doc.getDocumentElement(), null, "MODEL");
    try {
      new ImportVisualModeler().checkForConflicts(doc, group.getId(), 1);
      fail();
    } catch (ICCException e) {
      assertEquals("The document root is MODEL; a visual modeler file starts with MODELER.", e.getMessage());
    }
    try {
      new ImportVisualModeler().checkForConflicts(doc, null, 1);
      fail();
    } catch (ICCException e) {
      assertEquals("No model group was given to import into.", e.getMessage());
    }
  }
}
