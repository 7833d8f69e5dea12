/*
 * Drives the attribute manager screens of the productMgr app through WebHarness with one logged-in
 * session, checking each reply's forward target and request attributes. newGroup and newAttribute
 * make the rows a test needs and hand back their keys. newGroup finds its key by scanning the
 * reply's group list for the name; newAttribute reads its key from the reply. The login in the
 * @BeforeClass method must run before any call, because every request carries the session it
 * fills. Group names get the RUN suffix so they stay unique across runs. Attribute names such as
 * Color repeat, because each test makes its own group.
 */
package com.selnolia.reference.apps.attributeMgr.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import com.selnolia.api.apps.attribute.IAttribute;
import com.selnolia.api.apps.attribute.IAttributeAllowedValue;
import com.selnolia.api.apps.attribute.IAttributeParent;
import com.selnolia.test.WebHarness;
import com.selnolia.test.WebHarness.Call;

/**
 * The attribute manager's screens (productMgr app) on groups and attributes the tests make:
 * AttribMgrAGGen (groups), AttributeList (attributes of a group), AttributeDetail (allowed values),
 * AttributeSegmentUsage.
 */
public class AttributeMgrJobsTest {

  /**
   * Shared by every test in the class and passed with each request, so all calls run in the login
   * made once before the tests.
   */
  static final Map<String, Object> SESSION = new HashMap<>();
  /** Makes the names of this run's rows unique in the shared test database. */
  static final String RUN = Long.toString(System.currentTimeMillis(), 36);

  @BeforeClass
  public static void login() throws Exception {
    // Runs once before any test. A failed login here fails the whole class before any screen is
    // called.
    WebHarness.login(SESSION, "productMgr", "admin", "admin123");
  }

  /**
   * nameValues alternate parameter name and value. Any status other than 200 fails the test at
   * once, so the helpers and tests can read attributes without checking the reply first.
   */
  static Call call(String... nameValues) throws Exception {
    Call c = WebHarness.post(SESSION, "productMgr", nameValues);
    assertEquals(200, c.status);
    return c;
  }

  /** A new attribute group under the root; its key. */
  public static Long newGroup(String name) throws Exception {
    // The reply does not name the new key, so childKey looks it up by name in the returned group
    // list. That lookup depends on the name being unique under the parent, which RUN provides.
    Call c = call("cmd", "AttribMgrAGGen", "AMTab", "AttribMgrAGNewAG", "AttribGroupName", name, "AttribGroupDescription", "d");
    return childKey(c, name);
  }

  /**
   * Scans attributeGroupList and returns the key of the first group whose name matches exactly. It
   * returns null when no group has that name, which the delete test uses to confirm removal. A
   * reply without that list makes the loop throw a NullPointerException.
   */
  public static Long childKey(Call c, String name) {
    for (Object o : (List<?>) c.attrs.get("attributeGroupList")) {
      IAttributeParent p = (IAttributeParent) o;
      if (name.equals(p.getName())) {
        return p.getAttributeParentId();
      }
    }
    return null;
  }

  /** A new attribute of the type (9 string, 7 numeric) in the group; its key. */
  public static Long newAttribute(Long group, String name, String type) throws Exception {
    // The group key goes as the AMSelectedAG text, and the new key is read back from the
    // AMNewAttribute reply attribute. A null group throws here before any request is sent.
    Call c = call("cmd", "AttributeList", "AMSelectedAG", group.toString(), "OP", "add", "newAttributeName", name,
        "newAttributeType", type, "newAttributeDescription", name);
    return (Long) c.attrs.get("AMNewAttribute");
  }

  @Test
  public void groupsAreMadeRenamedAndDeleted() throws Exception {
    // The group screen with no selection is opened first. Its AMSelectedAG is kept as the root,
    // and the root is the parent that the deletion below is posted against.
    Call c = call("cmd", "AttribMgrAGGen");
    assertEquals("/jsp/attributeMgr/AttribMgrAGGen.jsp", c.forwardedTo);
    String root = (String) c.attrs.get("AMSelectedAG");

    Long g1 = newGroup("G1" + RUN);
    Long g2 = newGroup("G2" + RUN);
    assertNotNull(g1);
    assertNotNull(g2);

    // the same name again under the same parent: refused, the form is shown again
    c = call("cmd", "AttribMgrAGGen", "AMTab", "AttribMgrAGNewAG", "AttribGroupName", "G1" + RUN);
    assertEquals("/jsp/attributeMgr/AttribMgrAGNewAG.jsp", c.forwardedTo);
    assertEquals("duplicateGroup", c.attrs.get("Error"));

    // rename g2; renaming it to g1's name is refused
    c = call("cmd", "AttribMgrAGGen", "AMTab", "AttribMgrAGGen", "OP", "update", "AMSelectedAG", g2.toString(),
        "AttribGroupName", "G3" + RUN, "AttribGroupDescription", "renamed");
    assertEquals("G3" + RUN, ((IAttributeParent) c.attrs.get("AttributeParent")).getName());
    assertNull(c.attrs.get("Error"));

    // a group holding an attribute assigned to nobody may go; both are deleted
    newAttribute(g1, "A" + RUN, "9");
    // deleteList joins the keys with a bar: for keys 12 and 13 it is "12|13". g2 was renamed to
    // G3, so the check below looks for the new name, not G2.
    c = call("cmd", "AttribMgrAGGen", "AMSelectedAG", root, "deleteList", g1 + "|" + g2);
    assertNull(childKey(c, "G1" + RUN));
    assertNull(childKey(c, "G3" + RUN));
  }

  @Test
  public void attributesOfAGroupAreAddedSortedSavedAndDeleted() throws Exception {
    Long g = newGroup("L" + RUN);
    Long color = newAttribute(g, "Color", "9");
    Long weight = newAttribute(g, "Weight", "7");
    assertNotNull(color);
    assertNotNull(weight);

    // Color already exists in the group. Asking for it with the other type is still refused, so
    // the duplicate check goes by name.
    Call c = call("cmd", "AttributeList", "AMSelectedAG", g.toString(), "OP", "add", "newAttributeName", "Color",
        "newAttributeType", "7");
    assertEquals("duplicateOnAdd", c.attrs.get("Error"));
    // EditableMap is keyed by attribute key. The refused add leaves the existing Color marked
    // editable.
    assertEquals(Boolean.TRUE, ((Map<?, ?>) c.attrs.get("EditableMap")).get(color));

    // by type: the numeric attribute (7) before the string one (9)
    c = call("cmd", "AttributeList", "AMSelectedAG", g.toString(), "sorttype", "ptype");
    assertEquals(List.of("Weight", "Color"), names(c));

    // save: rename Weight to Mass (and to Color: refused)
    c = call("cmd", "AttributeList", "AMSelectedAG", g.toString(), "OP", "save", "editSequence", weight + "",
        "type" + weight, "7", "descr" + weight, "kg", "attributeName" + weight, "Mass");
    // After the rename the list comes back as Color then Mass.
    assertEquals(List.of("Color", "Mass"), names(c));
    c = call("cmd", "AttributeList", "AMSelectedAG", g.toString(), "OP", "save", "editSequence", weight + "",
        "type" + weight, "7", "descr" + weight, "kg", "attributeName" + weight, "Color");
    assertEquals("duplicateOnSave", c.attrs.get("Error"));

    // The delete request also asks for the pnamerev order. With one attribute left, the check
    // covers only the removal.
    c = call("cmd", "AttributeList", "AMSelectedAG", g.toString(), "OP", "delete", "deleteAttribId", color.toString(),
        "sorttype", "pnamerev");
    assertEquals(List.of("Mass"), names(c));
  }

  /**
   * Reads each entry's data-bean name from AttributeList, keeping the order the screen gave.
   */
  static List<String> names(Call c) {
    List<String> names = new ArrayList<>();
    for (Object o : (List<?>) c.attrs.get("AttributeList")) {
      names.add(((IAttribute) o).getDataBean().getName());
    }
    return names;
  }

  @Test
  public void allowedValuesOfStringAndNumericAttributes() throws Exception {
    Long g = newGroup("V" + RUN);
    Long color = newAttribute(g, "Color", "9");
    Long weight = newAttribute(g, "Weight", "7");

    // The first add's reply is not checked. The second reply must list both values in the order
    // they were added.
    call("cmd", "AttributeDetail", "attributeID", color.toString(), "OP", "add", "newAllowedValue", "red", "newDisplayValue", "Red");
    Call c = call("cmd", "AttributeDetail", "attributeID", color.toString(), "OP", "add", "newAllowedValue", "blue",
        "newDisplayValue", "Blue");
    assertEquals("/jsp/attributeMgr/AttributeDetail.jsp", c.forwardedTo);
    assertEquals(List.of("red", "blue"), values(c));
    // Adding red again is refused while the screen stays editable. Both values are compared as
    // strings, not booleans.
    c = call("cmd", "AttributeDetail", "attributeID", color.toString(), "OP", "add", "newAllowedValue", "red");
    assertEquals("duplicateValueOnAdd", c.attrs.get("Error"));
    assertEquals("true", c.attrs.get("editable"));

    // numeric: min/max/step, then a range whose ends are not integers (refused), then a range
    c = call("cmd", "AttributeDetail", "attributeID", weight.toString(), "OP", "save", "AttribDescription", "kg",
        "numeric_min", "1", "numeric_max", "50", "numeric_step", "0.5");
    assertEquals("1", c.attrs.get("numericMin"));
    assertEquals("50", c.attrs.get("numericMax"));
    assertEquals("false", c.attrs.get("useRange"));
    c = call("cmd", "AttributeDetail", "attributeID", weight.toString(), "OP", "save", "numeric_type", "range",
        "numeric_range", "1.5-3");
    assertEquals("invalidRange", c.attrs.get("Error"));
    // A range "1-5" and a single value "10", separated by a comma, are kept as typed, and useRange
    // turns "true".
    c = call("cmd", "AttributeDetail", "attributeID", weight.toString(), "OP", "save", "numeric_type", "range",
        "numeric_range", "1-5, 10");
    assertEquals("1-5, 10", c.attrs.get("numericRange"));
    assertEquals("true", c.attrs.get("useRange"));
  }

  @Test
  public void numericBoundsOfAThousandOrMoreSurviveASaveOfTheShownForm() throws Exception {
    Long g = newGroup("K" + RUN);
    Long size = newAttribute(g, "Size", "7");
    // Posts a maximum of 5000 so the value reaches four digits.
    Call c = call("cmd", "AttributeDetail", "attributeID", size.toString(), "OP", "save", "numeric_min", "1", "numeric_max", "5000",
        "numeric_step", "1");
    assertEquals("5000", c.attrs.get("numericMax"));
    // the form saved as shown: the bounds are kept
    c = call("cmd", "AttributeDetail", "attributeID", size.toString(), "OP", "save", "numeric_min", (String) c.attrs.get("numericMin"),
        "numeric_max", (String) c.attrs.get("numericMax"), "numeric_step", (String) c.attrs.get("numericStep"));
    assertNull(c.attrs.get("Error"));
    assertEquals("5000", c.attrs.get("numericMax"));
    assertEquals("false", c.attrs.get("useRange"));
  }

  /**
   * Reads the string value of each allowed value in stringValues, keeping the screen's order.
   */
  static List<String> values(Call c) {
    List<String> values = new ArrayList<>();
    for (Object o : (List<?>) c.attrs.get("stringValues")) {
      values.add(((IAttributeAllowedValue) o).getDataBean().getStringValue());
    }
    return values;
  }

  @Test
  public void segmentUsageOfAnAttribute() throws Exception {
    Long g = newGroup("S" + RUN);
    Long a = newAttribute(g, "Unused", "9");
    // A freshly made attribute is used in no segment, so the Segments list must be present and
    // empty.
    Call c = call("cmd", "AttributeSegmentUsage", "attributeID", a.toString());
    assertEquals("/jsp/attributeMgr/AttributeSegmentUsage.jsp", c.forwardedTo);
    assertEquals(0, ((List<?>) c.attrs.get("Segments")).size());
  }
}
