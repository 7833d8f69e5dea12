/*
 * Tests that a value of a new text attribute, once the attribute is on the organization and user
 * profiles, is saved for a partner and for a user and then read back. The class setup builds
 * static state in a fixed order: an enterpriseMgr session through ProfileMgrWeb, a productMgr
 * session in ADMIN, the new attribute's key, its entries on both profiles, and one bulk-created
 * partner with one user. Both tests read that state. The class teardown takes the attribute off
 * both profiles again.
 */
package com.selnolia.reference.apps.profileMgr.attribute.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.selnolia.api.apps.profileMgr.userMgr.IUserMgrAPI;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.bean.simple.IDataAttributeProfile;
import com.selnolia.bean.simple.IRdUserContact;
import com.selnolia.reference.apps.profileMgr.ProfileMgrWeb;
import com.selnolia.test.WebHarness;
import com.selnolia.test.WebHarness.Call;

/**
 * Values of a profile attribute (a text attribute on the organization and user profiles) saved
 * for a partner (OrgAttribute) and a user (UserAttribute).
 */
public class OrgAttributeControllerTest {

  /**
   * Session map for the productMgr app, filled by the login in the class setup and passed to every
   * later productMgr post.
   */
  private static final Map<String, Object> ADMIN = new HashMap<>();
  private static ProfileMgrWeb web;
  /**
   * Key of the attribute the setup creates; the tests build field names from it and the teardown
   * matches profile entries against it.
   */
  private static Long attr;
  /**
   * The one user the bulk creation makes; the partner test uses its partner key and the user test
   * its user key.
   */
  private static IRdUserContact user;

  /**
   * Puts the AttributeProfile command and the tab ahead of the given pairs: tab "Org" with OP,
   * add, targetID, 7 gives cmd, AttributeProfile, currentTab, Org, OP, add, targetID, 7, four
   * entries more than given.
   */
  private static Call profile(String tab, String... nameValues) throws Exception {
    String[] p = new String[nameValues.length + 4];
    System.arraycopy(new String[] {"cmd", "AttributeProfile", "currentTab", tab}, 0, p, 0, 4);
    System.arraycopy(nameValues, 0, p, 4, nameValues.length);
    return WebHarness.post(ADMIN, "productMgr", p);
  }

  @BeforeClass
  public static void attribute() throws Exception {
    web = new ProfileMgrWeb();
    // This login must come before the posts below, which all send ADMIN.
    WebHarness.login(ADMIN, "productMgr", "admin", "admin123");
    // a text attribute (type 9) in the root group of the attribute manager
    String root = (String) WebHarness.post(ADMIN, "productMgr", "cmd", "AttribMgrAGGen").attrs.get("AMSelectedAG");
    // The name carries RUN so repeated runs on the kept database make distinct attributes; the new
    // key comes back as the AMNewAttribute request attribute.
    attr = (Long) WebHarness.post(ADMIN, "productMgr", "cmd", "AttributeList", "AMSelectedAG", root, "OP", "add",
        "newAttributeName", "Region" + ProfileMgrWeb.RUN, "newAttributeType", "9", "newAttributeDescription", "Region").attrs.get("AMNewAttribute");
    // Adds the attribute to the Org profile and then the User profile, the two the tests save
    // values on.
    profile("Org", "OP", "add", "targetID", attr.toString());
    profile("User", "OP", "add", "targetID", attr.toString());
    String base = "PrfAttr" + ProfileMgrWeb.RUN;
    // One partner with one user; the lookup next depends on the login name being the base followed
    // by Partner1_User0.
    web.post("cmd", "BulkPartnerCreator", "Operation", "Create", "NumbPartners", "1", "BaseName", base, "NumbUsers", "1");
    user = ((IUserMgrAPI) OMWrapper.getObject(IUserMgrAPI.class)).getUserContactHelper(base + "Partner1_User0", false).getDataBean();
  }

  /** The attribute leaves the profiles again. */
  @AfterClass
  public static void noProfile() throws Exception {
    for (String tab : new String[] {"Org", "User"}) {
      // Walks each tab's profile entries and deletes only the entry whose attribute key equals
      // attr, leaving other attributes in place.
      for (Iterator<?> it = (Iterator<?>) profile(tab).attrs.get("ProfileAttributeIter"); it.hasNext();) {
        IDataAttributeProfile p = (IDataAttributeProfile) it.next();
        if (p.getAttributeKey().equals(attr)) {
          profile(tab, "OP", "delete", "attributeProfileKey", p.getAttributeProfileKey().toString());
        }
      }
    }
  }

  @Test
  public void partnerValueIsSaved() throws Exception {
    String partner = user.getPartnerKey().toString();
    // The value field is named value_ followed by the attribute key, so key 123 gives value_123.
    Call c = web.post("cmd", "OrgAttribute", "PartnerKey", partner, "OP", "save", "value_" + attr, "North");
    assertEquals("/jsp/profileMgr/attribute/OrgAttribute.jsp", c.forwardedTo);
    assertNull(c.attrs.get("ERROR_MESSAGES"));
    // A fresh GET must show the saved value in ValueMap under the attribute's Long key.
    assertEquals("North", ((Map) web.get("cmd", "OrgAttribute", "PartnerKey", partner).attrs.get("ValueMap")).get(attr));
  }

  @Test
  public void userValueIsSaved() throws Exception {
    String userKey = user.getUserKey().toString();
    Call c = web.post("cmd", "UserAttribute", "UserKey", userKey, "OP", "save", "value_" + attr, "South");
    assertEquals("/jsp/profileMgr/attribute/UserAttribute.jsp", c.forwardedTo);
    assertNull(c.attrs.get("ERROR_MESSAGES"));
    // Same read-back as for the partner, here on the user page with the user key.
    assertEquals("South", ((Map) web.get("cmd", "UserAttribute", "UserKey", userKey).attrs.get("ValueMap")).get(attr));
  }
}
