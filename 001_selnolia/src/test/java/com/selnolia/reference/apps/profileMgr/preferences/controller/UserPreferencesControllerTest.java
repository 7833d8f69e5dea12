/*
 * Tests saving and resetting a user's preference values through the UserPreferences page. Each
 * test bulk-creates a partner with one user and adds a new text preference to that user's
 * storefront. It then posts back, as the page does, one control-type field for each preference the
 * page lists, along with the new preference's value. The saved values come back in
 * userXPropertyValue, keyed by preference key.
 */
package com.selnolia.reference.apps.profileMgr.preferences.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import com.selnolia.api.apps.profileMgr.userMgr.IUserMgrAPI;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.bean.simple.IRdUserContact;
import com.selnolia.bean.simple.IRdUserXPropertyValue;
import com.selnolia.bean.simple.UserPropertyBean;
import com.selnolia.bean.simple.UserPropertyListBean;
import com.selnolia.reference.apps.profileMgr.ProfileMgrWeb;
import com.selnolia.test.WebHarness;
import com.selnolia.test.WebHarness.Call;

/**
 * A user's preferences (UserPreferences): a preference of the user's storefront saved for the user
 * and reset.
 */
public class UserPreferencesControllerTest {

  @Test
  public void preferenceIsSavedAndReset() throws Exception {
    ProfileMgrWeb web = new ProfileMgrWeb();
    String base = "PrfPref" + ProfileMgrWeb.RUN;
    // One partner with one user, whose login name is the base followed by Partner1_User0.
    web.post("cmd", "BulkPartnerCreator", "Operation", "Create", "NumbPartners", "1", "BaseName", base, "NumbUsers", "1");
    IRdUserContact user = ((IUserMgrAPI) OMWrapper.getObject(IUserMgrAPI.class))
        .getUserContactHelper(base + "Partner1_User0", false).getDataBean();
    // The preference is tied to the user's storefront so the user's preference page lists it; the
    // lambda returns its new key.
    Long prop = WebHarness.during(web.session, "enterpriseMgr", () -> {
      UserPropertyBean p = (UserPropertyBean) OMWrapper.getObject(UserPropertyBean.class);
      p.setName(base);
      p.setValueType("text");
      p.setStorefrontKey(user.getStorefrontKey());
      p.persist();
      return p.getUserPropertyKey();
    });
    String userKey = user.getUserKey().toString();

    Call c = web.get("cmd", "UserPreferences", "UserKey", userKey);
    assertEquals("/jsp/profileMgr/preferences/UserPreferences.jsp", c.forwardedTo);
    // every preference of the storefront is posted back, as the page does
    List<String> save = new ArrayList<>(Arrays.asList("cmd", "UserPreferences", "UserKey", userKey, "Operation", "SaveAll",
        "prop" + prop, "blue"));
    for (Iterator it = ((UserPropertyListBean) c.attrs.get("UserPropertyListBean")).getIterator(); it.hasNext();) {
      save.addAll(Arrays.asList("prop" + ((UserPropertyBean) it.next()).getUserPropertyKey() + "_controlType", "text"));
    }
    // Checks the page listed the new preference, so its value has a matching control-type field.
    assertTrue(save.contains("prop" + prop + "_controlType"));
    Map values = (Map) web.post(save.toArray(new String[0])).attrs.get("userXPropertyValue");
    assertEquals("blue", ((IRdUserXPropertyValue) values.get(prop)).getValue());

    // ResetAll removes all of the user's values, leaving the map empty.
    values = (Map) web.post("cmd", "UserPreferences", "UserKey", userKey, "Operation", "ResetAll").attrs.get("userXPropertyValue");
    assertEquals(0, values.size());
  }

  @Test
  public void compositePreferenceIsSavedWithNothingSelected() throws Exception {
    ProfileMgrWeb web = new ProfileMgrWeb();
    String base = "PrfComp" + ProfileMgrWeb.RUN;
    web.post("cmd", "BulkPartnerCreator", "Operation", "Create", "NumbPartners", "1", "BaseName", base, "NumbUsers", "1");
    IRdUserContact user = ((IUserMgrAPI) OMWrapper.getObject(IUserMgrAPI.class))
        .getUserContactHelper(base + "Partner1_User0", false).getDataBean();
    Long prop = WebHarness.during(web.session, "enterpriseMgr", () -> {
      UserPropertyBean p = (UserPropertyBean) OMWrapper.getObject(UserPropertyBean.class);
      p.setName(base);
      p.setValueType("text");
      p.setStorefrontKey(user.getStorefrontKey());
      p.persist();
      return p.getUserPropertyKey();
    });
    String userKey = user.getUserKey().toString();

    Call c = web.get("cmd", "UserPreferences", "UserKey", userKey);
    // the composite preference posted with only its text part, the others as text fields
    List<String> save = new ArrayList<>(Arrays.asList("cmd", "UserPreferences", "UserKey", userKey, "Operation", "SaveAll",
        "prop" + prop + "_compositeText", "note"));
    for (Iterator it = ((UserPropertyListBean) c.attrs.get("UserPropertyListBean")).getIterator(); it.hasNext();) {
      Long key = ((UserPropertyBean) it.next()).getUserPropertyKey();
      // Only the new preference is marked composite_component; every other listed preference stays
      // a text field.
      save.addAll(Arrays.asList("prop" + key + "_controlType", key.equals(prop) ? "composite_component" : "text"));
    }
    Map values = (Map) web.post(save.toArray(new String[0])).attrs.get("userXPropertyValue");
    // The stored value "|note" is an empty selection, then '|', then the text.
    assertEquals("|note", ((IRdUserXPropertyValue) values.get(prop)).getValue());
  }
}
