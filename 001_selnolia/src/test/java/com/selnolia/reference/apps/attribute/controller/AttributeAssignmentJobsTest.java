/*
 * The tests share one static productMgr session and the objects @BeforeClass makes: a customer
 * partner linked to node 99, a Color attribute with allowed values red and blue, and a numeric
 * Weight attribute. call posts to productMgr with that session and asserts status 200. values and
 * profile turn request attributes into maps so whole results can be compared. The tests check
 * forwarded JSPs, redirects, error lists and stored values for organization and user assignments
 * and for profile attributes. The last test posts an import file and reads the export bytes.
 */
package com.selnolia.reference.apps.attribute.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import com.selnolia.api.apps.attribute.IAttributeAssignment;
import com.selnolia.api.apps.attribute.IAttributeAssignmentList;
import com.selnolia.api.authentication.ThreadCredentialCollectionFactory;
import com.selnolia.api.dataservices.DataContext;
import com.selnolia.apps.attribute.synd.AttributeImportResult;
import com.selnolia.bean.simple.IDataAttributeProfile;
import com.selnolia.bean.simple.NodeXPartnerAssignmentBean;
import com.selnolia.bean.simple.PartnerBean;
import com.selnolia.reference.apps.attributeMgr.controller.AttributeMgrJobsTest;
import com.selnolia.test.WebHarness;
import com.selnolia.test.WebHarness.Call;

/**
 * Attribute values of organizations (partners) and users (AttributeOrg/UserNewAssignment,
 * AttributeOrg/UserAssignmentList), the profile attributes (AttributeProfile) and the attribute
 * import and export, on attributes the tests make. The admin (user 1
 * of the enterprise partner 99) manages the customer partners assigned to partner 99.
 */
public class AttributeAssignmentJobsTest {

  static final Map<String, Object> SESSION = new HashMap<>();
  /**
   * The base-36 millisecond suffix makes group and partner names different on every run.
   */
  static final String RUN = Long.toString(System.currentTimeMillis(), 36);
  static Long color;
  static Long weight;
  /** A customer partner assigned to the enterprise node (partner 99) the admin manages. */
  static Long partner;

  @BeforeClass
  public static void attributes() throws Exception {
    AttributeMgrJobsTest.login();
    // Made before the session login; customer works on the thread's own credentials and clears
    // them itself.
    partner = customer("Asg" + RUN);
    WebHarness.login(SESSION, "productMgr", "admin", "admin123");
    Long g = AttributeMgrJobsTest.newGroup("Asg" + RUN);
    color = AttributeMgrJobsTest.newAttribute(g, "Color", "9");
    weight = AttributeMgrJobsTest.newAttribute(g, "Weight", "7");
    call("cmd", "AttributeDetail", "attributeID", color.toString(), "OP", "add", "newAllowedValue", "red");
    call("cmd", "AttributeDetail", "attributeID", color.toString(), "OP", "add", "newAllowedValue", "blue");
    // Weight takes values from 1 to 50 in steps of 0.5, so userValues rejects 7.25 and accepts
    // 7.5: 7.5 is a whole number of 0.5 steps, 7.25 is not.
    call("cmd", "AttributeDetail", "attributeID", weight.toString(), "OP", "save", "numeric_min", "1", "numeric_max", "50",
        "numeric_step", "0.5");
  }

  static Long customer(String name) throws Exception {
    // Admin is on the thread so both persists below run with access checks on. The finally block
    // clears the thread's credentials even if a persist fails.
    WebHarness.actAs("admin", "admin123");
    try {
      PartnerBean p = new PartnerBean();
      p.generateKeys();
      p.setPartnerID(name);
      p.setPartnerName(name);
      p.setOrganizationType("CustomerPartner");
      p.setPartnerStatusCode(10L);
      p.setStorefrontKey(-1L);
      // The partner is its own root, since its root key is its own generated key.
      p.setRootPartnerKey(p.getPartnerKey());
      p.persist(new DataContext());
      // Linking the partner to node 99 puts it under the enterprise node the admin manages.
      NodeXPartnerAssignmentBean a = new NodeXPartnerAssignmentBean();
      a.setNodePartnerKey(99L);
      a.setAssignedPartnerKey(p.getPartnerKey());
      a.persist(new DataContext());
      return p.getPartnerKey();
    } finally {
      ThreadCredentialCollectionFactory.getInstance().setCollection(null);
    }
  }

  static Call call(String... nameValues) throws Exception {
    Call c = WebHarness.post(SESSION, "productMgr", nameValues);
    // The asserted 200 holds for redirects too (see the redirect checked after a save), so callers
    // look at forwardedTo or redirect to tell the two apart.
    assertEquals(200, c.status);
    return c;
  }

  static Map<Object, String> values(Object list) {
    Map<Object, String> values = new HashMap<>();
    // Takes either a bare Iterator or an IAttributeAssignmentList; entries are keyed by entity
    // key, so a repeated key keeps the last value.
    Iterator<?> it = list instanceof Iterator ? (Iterator<?>) list : ((IAttributeAssignmentList) list).getIterator();
    while (it.hasNext()) {
      IAttributeAssignment a = (IAttributeAssignment) it.next();
      values.put(a.getEntityKey(), a.getValue());
    }
    return values;
  }

  @Test
  public void organizationValues() throws Exception {
    // targetID is a comma-terminated key list, here one partner.
    Call c = call("cmd", "AttributeOrgNewAssignment", "attributeKey", color.toString(), "targetID", partner + ",");
    assertEquals("/jsp/attribute/AttributeOrgNewAssignment.jsp", c.forwardedTo);
    // Two allowed values (red, blue) and one assignment row for the single target.
    assertEquals(2, ((List<?>) c.attrs.get("allowedValueList")).size());
    assertEquals(1, values(c.attrs.get("assignmentListIter")).size());

    // a value that is not one of the allowed values: refused, the entry page again
    c = call("cmd", "AttributeOrgNewAssignment", "attributeKey", color.toString(), "targetID", partner + ",", "OP", "save",
        "assignmentValue_" + partner, "green");
    assertEquals(1, ((List<?>) c.attrs.get("ERROR_MESSAGES")).size());
    assertEquals("/jsp/attribute/AttributeOrgNewAssignment.jsp", c.forwardedTo);

    c = call("cmd", "AttributeOrgNewAssignment", "attributeKey", color.toString(), "targetID", partner + ",", "OP", "save",
        "assignmentValue_" + partner, "red");
    // A valid save redirects to the organization list for this attribute.
    assertEquals("/productMgr/dispatch?cmd=AttributeOrganization&attributeKey=" + color, c.redirect);

    c = call("cmd", "AttributeOrganization", "attributeKey", color.toString());
    assertEquals("/jsp/attribute/AttributeOrgAssignmentList.jsp", c.forwardedTo);
    assertEquals(Map.of(partner, "red"), values(c.attrs.get("AttributePartnerAssignmentListKey")));

    // Saving on the list page changes the stored value from red to blue.
    c = call("cmd", "AttributeOrgAssignmentList", "attributeKey", color.toString(), "OP", "save", "assignmentValue_" + partner, "blue");
    assertEquals(Map.of(partner, "blue"), values(c.attrs.get("AttributePartnerAssignmentListKey")));

    c = call("cmd", "AttributeOrgAssignmentList", "attributeKey", color.toString(), "OP", "delete", "deletePartnerID", partner.toString());
    assertEquals(Map.of(), values(c.attrs.get("AttributePartnerAssignmentListKey")));
  }

  @Test
  public void userValues() throws Exception {
    // User 1 is the admin; 7.25 is off the 0.5 step, so one error comes back.
    Call c = call("cmd", "AttributeUserNewAssignment", "attributeKey", weight.toString(), "targetID", "1,", "OP", "save",
        "assignmentValue_1", "7.25");
    assertEquals(1, ((List<?>) c.attrs.get("ERROR_MESSAGES")).size());
    c = call("cmd", "AttributeUserNewAssignment", "attributeKey", weight.toString(), "targetID", "1,", "OP", "save",
        "assignmentValue_1", "7.5");
    assertEquals("/productMgr/dispatch?cmd=AttributeUser&attributeKey=" + weight, c.redirect);

    c = call("cmd", "AttributeUserAssignmentList", "attributeKey", weight.toString());
    assertEquals("/jsp/attribute/AttributeUserAssignmentList.jsp", c.forwardedTo);
    assertEquals("7.5", values(c.attrs.get("AttributeUserAssignmentListKey")).get(1L));
    // After a valid value, the map of invalid assignments is empty.
    assertEquals(Map.of(), c.attrs.get("INVALID_ASSIGNMENTS"));

    c = call("cmd", "AttributeUserAssignmentList", "attributeKey", weight.toString(), "OP", "delete", "deleteUserID", "1");
    assertNull(values(c.attrs.get("AttributeUserAssignmentListKey")).get(1L));
  }

  /** The attribute keys of the profile list on the request, in order, with their sequence numbers. */
  static Map<Long, Long> profile(Call c) {
    // A LinkedHashMap keeps the order the profile rows came in.
    Map<Long, Long> keys = new java.util.LinkedHashMap<>();
    for (Iterator<?> it = (Iterator<?>) c.attrs.get("ProfileAttributeIter"); it.hasNext();) {
      IDataAttributeProfile p = (IDataAttributeProfile) it.next();
      keys.put(p.getAttributeKey(), p.getSequenceNumber());
    }
    return keys;
  }

  @Test
  public void organizationProfileAttributes() throws Exception {
    Call c = call("cmd", "AttributeProfile", "currentTab", "Org", "OP", "add", "targetID", color + "," + weight);
    assertEquals("/jsp/attribute/AttributeProfile.jsp", c.forwardedTo);
    assertEquals("Org", c.attrs.get("currentTab"));
    Map<Long, Long> keys = profile(c);
    Long colorSeq = keys.get(color);
    // Both were added in one post, and weight gets the sequence number right after color's, for
    // example 6 if color has 5.
    assertEquals(Long.valueOf(colorSeq + 1), keys.get(weight));
    // added again: kept once
    c = call("cmd", "AttributeProfile", "currentTab", "Org", "OP", "add", "targetID", color.toString());
    // Adding color a second time leaves the list unchanged, with no second row.
    assertEquals(keys, profile(c));
    // not among the user profile attributes
    assertNull(profile(call("cmd", "AttributeProfile", "currentTab", "User")).get(color));

    // save: every row's sequence number is posted; weight's becomes 0
    Long colorProfileKey = null;
    List<String> params = new ArrayList<>(List.of("cmd", "AttributeProfile", "currentTab", "Org", "OP", "save"));
    c = call("cmd", "AttributeProfile", "currentTab", "Org");
    for (Iterator<?> it = (Iterator<?>) c.attrs.get("ProfileAttributeIter"); it.hasNext();) {
      IDataAttributeProfile p = (IDataAttributeProfile) it.next();
      // Each row's current sequence number is posted back under seq_ followed by its profile key,
      // except weight, which gets 0. Color's profile key is kept for the delete below.
      params.addAll(List.of("seq_" + p.getAttributeProfileKey(), p.getAttributeKey().equals(weight) ? "0" : p.getSequenceNumber().toString()));
      if (p.getAttributeKey().equals(color)) {
        colorProfileKey = p.getAttributeProfileKey();
      }
    }
    c = call(params.toArray(new String[0]));
    assertEquals(Long.valueOf(0), profile(c).get(weight));
    // The delete takes the profile row's own key, not the attribute key; color was added above, so
    // the key was found.
    c = call("cmd", "AttributeProfile", "currentTab", "Org", "OP", "delete", "attributeProfileKey", colorProfileKey.toString());
    assertTrue(profile(c).containsKey(weight));
    assertNull(profile(c).get(color));
  }

  /** The text posted as the file of an attribute import, as a browser does. */
  static Call importFile(String text) throws Exception {
    // Posts a multipart file field named file, called attributes.xml, in UTF-8 with OP=import, as
    // a browser form would.
    Call c = WebHarness.postFile(SESSION, "productMgr", "file", "attributes.xml", text.getBytes("UTF-8"),
        "cmd", "AttributeImport", "OP", "import");
    assertEquals(200, c.status);
    return c;
  }

  @Test
  public void attributesAreImportedAndExported() throws Exception {
    // paths as the export writes them: from the root group "Attribute Groups"
    String g = "Attribute Groups.Imp" + RUN;
    // Has one group, Size with two allowed values (M without a display value), an attribute of
    // type x and a delete of Missing. Size is exported later, so it is the one attribute that
    // succeeds; the other two entries account for the two errors.
    String xml = "<Attributes><Group><Id>" + g + "</Id><Description>imported</Description></Group>"
        + "<Attribute><Id>" + g + ".Size</Id><Type>9</Type><Description>size</Description><AllowedValueList>"
        + "<AllowedValue><StringValue>S</StringValue><DisplayValue>Small</DisplayValue></AllowedValue>"
        + "<AllowedValue><StringValue>M</StringValue></AllowedValue></AllowedValueList></Attribute>"
        + "<Attribute><Id>" + g + ".Bad</Id><Type>x</Type></Attribute>"
        + "<Attribute action=\"delete\"><Id>" + g + ".Missing</Id><Type>9</Type></Attribute></Attributes>";
    Call c = importFile(xml);
    assertEquals("/jsp/attribute/AttributeImport.jsp", c.forwardedTo);
    assertEquals("true", c.attrs.get("FinishImport"));
    AttributeImportResult result = (AttributeImportResult) c.attrs.get("ImportResult");
    assertEquals(1, result.getSuccessGroupCnt());
    assertEquals(1, result.getSuccessAttributeCnt());
    assertEquals(2, result.getAttributeImportErrors().size());

    // not XML: a format error
    c = importFile("no xml");
    assertEquals("error", c.attrs.get("FormatError"));

    // Key of the imported group, looked up by its name Imp plus RUN in the attribute group
    // listing.
    Long group = AttributeMgrJobsTest.childKey(call("cmd", "AttribMgrAGGen"), "Imp" + RUN);
    c = call("cmd", "AttributeExport", "OP", "export", "scope", "select", "targetAttrGroupID", group.toString(), "exportFileName", "attrs");
    String out = c.bytes.toString("UTF-8");
    assertTrue(out, out.contains("<Group><Id>" + g + "</Id><Description>imported</Description></Group>"));
    // M was imported without a display value and is exported with an empty DisplayValue element.
    assertTrue(out, out.contains("<Attribute><Id>" + g + ".Size</Id><Type>9</Type><Description>size</Description><AllowedValueList>"
        + "<AllowedValue><StringValue>S</StringValue><DisplayValue>Small</DisplayValue></AllowedValue>"
        + "<AllowedValue><StringValue>M</StringValue><DisplayValue/></AllowedValue></AllowedValueList></Attribute>"));
    // An export with no scope also contains the imported Size attribute.
    assertTrue(call("cmd", "AttributeExport", "OP", "export").bytes.toString("UTF-8").contains("<Id>" + g + ".Size</Id>"));

    // The delete entry carries only the Id, with no Type, and still counts as one successful
    // attribute.
    c = importFile("<Attributes><Attribute action=\"delete\"><Id>" + g + ".Size</Id></Attribute></Attributes>");
    assertEquals(1, ((AttributeImportResult) c.attrs.get("ImportResult")).getSuccessAttributeCnt());
    c = call("cmd", "AttributeExport", "OP", "export", "scope", "select", "targetAttrGroupID", group.toString());
    assertFalse(c.bytes.toString("UTF-8").contains(".Size"));
  }
}
