package com.selnolia.reference.apps.profileMgr.partnerMgr.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.Test;

import com.selnolia.reference.apps.profileMgr.ProfileMgrWeb;
import com.selnolia.test.WebHarness;
import com.selnolia.test.WebHarness.Call;

/**
 * Partners made in bulk (BulkPartnerCreator), each with a child and a user who can log in and for
 * whom the enterprise makes a cart; a request without its base name is refused.
 */
public class BulkPartnerCreatorControllerTest {

  @Test
  public void partnersChildrenAndUsersAreCreated() throws Exception {
    ProfileMgrWeb web = new ProfileMgrWeb();
    String base = "PrfBulk" + ProfileMgrWeb.RUN;
    Call c = web.post("cmd", "BulkPartnerCreator", "Operation", "Create", "NumbPartners", "1", "BaseName", base,
        "NumbChildren", "1", "ChildDepth", "1", "NumbUsers", "1");
    assertEquals("/jsp/profileMgr/partnerMgr/BulkPartnerCreator.jsp", c.forwardedTo);
    assertTrue((String) c.attrs.get("statusMessage"), ((String) c.attrs.get("statusMessage")).startsWith("2 partners and 2 users created"));

    // a user on the partner and one on its child, who log in
    WebHarness.login(new java.util.HashMap<String, Object>(), "enterpriseMgr", base + "Partner1_User0", "Password_1");
    WebHarness.login(new java.util.HashMap<String, Object>(), "enterpriseMgr", base + "Partner1Child1Depth1_User0", "Password_1");
    // the enterprise makes a cart for a user of the partner
    c = web.post("cmd", "WorkspaceActiveOILListRequest", "Operation", "NewCartAndView", "Name", base, "TargetUser", base + "Partner1_User0");
    assertTrue(c.redirect, c.redirect.startsWith("/enterpriseMgr/dispatch?cmd=OILDataDisplay&ShoppingCartKey="));

    c = web.post("cmd", "BulkPartnerCreator", "Operation", "Create", "NumbPartners", "1");
    assertEquals("This parameter is required.", ((Map) c.attrs.get("errors")).get("BaseName"));
  }
}
