package com.selnolia.apps.configurator.modelloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import com.selnolia.api.resourceLocator.ResourceLocator;
import com.selnolia.apps.configurator.bean.ModelBean;
import com.selnolia.test.WebHarness;

/**
 * ModelMaker's main, run as the README starts it in the deployed folder: it parses a model file,
 * compiles its rules with javac into WEB-INF/classes there (rule class r + locale + model name +
 * _ + id + _ + 0) and loads them; it reports a failure only in its log.
 */
public class ModelMakerTest {

  @Test
  public void mainParsesTheModelAndCompilesAndLoadsItsRules() throws Exception {
    File webapp = ResourceLocator.getDeployedDir().getAbsoluteFile();
    File rules = new File(webapp, "WEB-INF/classes/com/selnolia/apps/configurator/rules");
    File source = new File(rules, "renUSNotebook_41_0.java");
    File compiled = new File(rules, "renUSNotebook_41_0.class");
    source.delete();
    compiled.delete();

    String out = WebHarness.runMain(webapp, ModelMaker.class.getName(), new File("src/test/resources/cfg/Notebook.xml").getAbsolutePath());

    assertFalse(out, out.contains("ERROR"));
    String java = new String(Files.readAllBytes(source.toPath()), "UTF-8");
    assertTrue(java, java.contains("\"Weigh\"") && java.contains("sum(weight)"));
    assertTrue(compiled.exists());
  }

  /**
   * An item inside an item, and a rule whose first element is an "or" group followed by a bare
   * fragment (which joins an implicit "and" with the group).
   */
  @Test
  public void mainParsesNestedItemsAndAndsABareFragmentWithALeadingOrGroup() throws Exception {
    File webapp = ResourceLocator.getDeployedDir().getAbsoluteFile();
    File rules = new File(webapp, "WEB-INF/classes/com/selnolia/apps/configurator/rules");
    File source = new File(rules, "renUSPairs_51_0.java");
    source.delete();
    new File(rules, "renUSPairs_51_0.class").delete();
    File model = File.createTempFile("Pairs", ".xml");
    model.deleteOnExit();
    Files.write(model.toPath(), ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
        + "<model id=\"51\" name=\"Pairs\" partid=\"PR-1\" type=\"0\" description=\"Pairs\">\n"
        + "  <property id=\"1\" name=\"weight\" type=\"numeric\" scope=\"global\" defaultvalue=\"\"/>\n"
        + "  <property id=\"2\" name=\"totalWeight\" type=\"numeric\" scope=\"global\" defaultvalue=\"\"/>\n"
        + "  <rule name=\"Either\" trigger=\"true\" firingphase=\"\" classification=\"\" priority=\"10\">\n"
        + "    <boolop boolop=\"or\">\n"
        + "      <fragment func1=\"count\" prop1=\"weight\" op=\"&gt;\" func2=\"literal\" prop2=\"1\" nullaction=\"fragfalse\"/>\n"
        + "      <fragment func1=\"count\" prop1=\"weight\" op=\"&lt;\" func2=\"literal\" prop2=\"5\" nullaction=\"fragfalse\"/>\n"
        + "    </boolop>\n"
        + "    <fragment func1=\"sum\" prop1=\"weight\" op=\"&gt;\" func2=\"literal\" prop2=\"100\" nullaction=\"fragfalse\"/>\n"
        + "    <action><assignmentaction propname=\"totalWeight\" item=\"*\" formula=\"sum(weight)\"/></action>\n"
        + "  </rule>\n"
        + "  <class id=\"52\" name=\"Battery\" description=\"Battery\">\n"
        + "    <item id=\"53\" name=\"Small\" partid=\"BAT-S\" description=\"Small\"><propval id=\"1\" value=\"300\"/>\n"
        + "      <item id=\"54\" name=\"Cell\" partid=\"CELL\" description=\"Cell\"/></item>\n"
        + "    <item id=\"55\" name=\"Large\" partid=\"BAT-L\" description=\"Large\"><propval id=\"1\" value=\"500\"/></item>\n"
        + "  </class>\n"
        + "  <class id=\"56\" name=\"Case\" description=\"Case\"><item id=\"57\" name=\"Slim\" partid=\"CASE-S\" description=\"Slim\"/></class>\n"
        + "</model>\n").getBytes("UTF-8"));

    String out = WebHarness.runMain(webapp, ModelMaker.class.getName(), model.getAbsolutePath());

    assertFalse(out, out.contains("Exception"));
    String java = new String(Files.readAllBytes(source.toPath()), "UTF-8");
    assertTrue(java, java.contains("\"5\", false)) && test(false, \"sum\""));
  }

  /** A model handed back with a number where its exemplar has no value differs from it, so it is not cached. */
  @Test
  public void twoTierCacheLeavesOutAModelWithANumberWhereItsExemplarHasNoValue() throws Exception {
    TwoTierCache cache = new TwoTierCache();
    ModelBean model = new ModelBean();
    model.setCacheKey("Weights");
    model.setLastModified(1L);
    model.set("weight", (String) null);
    cache.put(model);
    model = (ModelBean) cache.get("Weights");
    model.set("weight", 8.0);

    cache.put(model);

    assertEquals(0, cache.size());
  }
}
