/*
 * Tests the DataManager. Run as a separate tool, it writes the bean sources for the loaded data
 * objects. It stops when the recipe file has no recipe named after a data object. In process,
 * cloning or lazily linking a data object under a new name renames the copy's descriptors, while
 * the template's DataMap descriptors keep their names.
 */
package com.selnolia.dataservices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Vector;

import org.junit.Test;

public class DataManagerTest {

    private static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), "UTF-8");
    }

    @Test
    public void writesTheBeanSourcesOfTheLoadedObjects() throws Exception {
        // A fresh temporary directory, so files from earlier runs cannot satisfy the checks.
        File out = Files.createTempDirectory(new File(System.getProperty("java.io.tmpdir")).toPath(), "beans").toFile();
        DsTestSupport.Result r = DsTestSupport.run("com.selnolia.dataservices.DataManager", "x", out.getPath());
        assertEquals(r.output, 0, r.exit);
        assertTrue(read(new File(out, "WidgetBean.java"))
            .contains("public class WidgetBean extends DataBean implements IDataWidget"));
        // The list bean source must declare the iterator accessor.
        assertTrue(read(new File(out, "WidgetListBean.java")).contains("getWidgetIterator()"));
        assertTrue(new File(out, "IRdWidget.java").isFile());
    }

    @Test
    public void aDataObjectWithoutARecipeOfItsOwnStopsTheLoad() throws Exception {
        File bad = Files.createTempDirectory(new File(System.getProperty("java.io.tmpdir")).toPath(), "bad").toFile();
        File schema = new File(bad, "WEB-INF/schema");
        schema.mkdirs();
        // Copies every deployed schema file, so only DsRecipes.xml differs from the deployed set.
        for (File f : new File(DsTestSupport.DEPLOYED, "WEB-INF/schema").listFiles()) {
            Files.copy(f.toPath(), new File(schema, f.getName()).toPath());
        }
        // The only recipe is named Shop, so Widget has no recipe of its own name.
        Files.write(new File(schema, "DsRecipes.xml").toPath(), ("<Recipes><Recipe Name=\"Shop\">"
            + "<DataObject Name=\"Widget\" DataSourceName=\"ENTERPRISE\" Ordinality=\"1\" Access=\"R\"/>"
            + "</Recipe></Recipes>").getBytes("UTF-8"));
        // The deployed-dir property points the tool at the copied schema instead of the deployed
        // one.
        DsTestSupport.Result r = DsTestSupport.run("com.selnolia.dataservices.DataManager",
            "-Dselnolia.deployed.dir=" + bad.getPath(), "x", bad.getPath());
        assertNotEquals(0, r.exit);
        // The output is the assertion message, so the tool's printout shows when the expected text
        // is missing.
        assertTrue(r.output, r.output.contains("has no recipe of its own name"));
    }

    @Test
    public void retypingALinkedCloneLeavesTheTemplatesDescriptorsAsTheyWere() throws Exception {
        DsTestSupport.start();
        DataObject widget = DataManager.getDM().getDataObject("Widget", null, false, null);
        Vector descriptors = new Vector();
        // Each descriptor is cloned, so the template owns its own DataMaps, not those of the
        // loaded Widget.
        for (Object d : widget.m_descriptors) {
            descriptors.add(((DataMap) d).clone());
        }
        DataObject template = new DataObject("Widget", null, descriptors, widget.getConnInfo(), null, null, null, null, false);
        // Cloning renames Widget to Gadget: the first descriptor takes the new name, and the
        // second descriptor's parent name follows it.
        DataObject gadget = template.cloneTemplate(null, false, "Widget", "Gadget");
        assertEquals("Gadget", ((DataMap) gadget.m_descriptors.get(0)).getName());
        assertEquals("Gadget", ((DataMap) gadget.m_descriptors.get(1)).getParentName());
        // The template's own descriptors still say Widget, so the clone renamed copies only.
        assertEquals("Widget", ((DataMap) descriptors.get(0)).getName());
        assertEquals("Widget", ((DataMap) descriptors.get(1)).getParentName());
    }

    @Test
    public void aLazyLinkUnderAnotherNameLeavesTheStoredTemplateAsItWas() throws Exception {
        DsTestSupport.start();
        // Asking for Widget under the link name Gadget returns descriptors renamed to Gadget.
        DataObject gadget = DataManager.getDM().getDataObject("Widget", null, false, "Gadget");
        assertEquals("Gadget", ((DataMap) gadget.m_descriptors.get(0)).getName());
        // A later plain request for Widget must still get the Widget names and parent names.
        DataObject widget = DataManager.getDM().getDataObject("Widget", null, false, null);
        assertEquals("Widget", ((DataMap) widget.m_descriptors.get(0)).getName());
        assertEquals("Widget", ((DataMap) widget.m_descriptors.get(1)).getParentName());
    }
}
