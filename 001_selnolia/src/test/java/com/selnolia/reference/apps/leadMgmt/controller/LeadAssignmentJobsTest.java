package com.selnolia.reference.apps.leadMgmt.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import jakarta.mail.internet.MimeMessage;

import org.junit.Test;

import com.icegreen.greenmail.util.GreenMailUtil;

import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.apps.profileMgr.userMgr.bizlet.UserBizlet;
import com.selnolia.bean.simple.LeadAssignmentListBean;
import com.selnolia.bean.simple.PartnerLeadListBean;
import com.selnolia.bean.simple.UserContactBean;
import com.selnolia.bean.simple.UserXFunctionBean;
import com.selnolia.dcm.authentication.User;
import com.selnolia.dcm.bizlet.Bizlet;
import com.selnolia.dcm.bizlet.DummyBizletSession;
import com.selnolia.reference.apps.leadMgmt.bean.LeadPresentationBean;
import com.selnolia.reference.apps.mktMgr.MailServer;
import com.selnolia.reference.apps.profileMgr.PrfWeb;
import com.selnolia.test.WebHarness;
import com.selnolia.test.WebHarness.Call;

/**
 * A lead's partner screens: the partners whose sales managers may take it (LeadPartnerListBody), its
 * assignment to one (LeadAssignment, OP assignFRP; its sales manager mailed), the partners' opportunities of it
 * (LeadPartnerActivityList), its recommended partners (LeadRecommendedPartnersListBody) and its
 * automatic assignments (LeadAutoAssignmentList, LeadAutoAssignment).
 */
public class LeadAssignmentJobsTest {

  @Test
  public void leadIsAssignedToAPartnersSalesManager() throws Exception {
    PrfWeb web = new PrfWeb();
    Map<String, Object> s = web.session;
    String name = "Lead" + System.nanoTime();
    Long partner = web.createPartner("P" + name, null);
    UserContactBean user = new UserContactBean();
    user.setPartnerKey(partner);
    user.setUserLogin(name.toLowerCase());
    user.setPlainTextUserAuthenticatorTransient("Secret-123");
    user.setFirstName("Sam");
    user.setLastName("Seller");
    user.setEmailAddress(name + "@127.0.0.1");
    user.setUserType("DirectUser");
    user.setRoles("Partner.User,Partner.SalesManager,Partner.SalesRepresentative");
    UserXFunctionBean function = new UserXFunctionBean();
    function.setFunction("SalesExecutive");
    user.addUserXFunction(function);
    String userKey = WebHarness.during(s, "enterpriseMgr", () -> {
      UserBizlet bizlet = (UserBizlet) OMWrapper.getObject(UserBizlet.class);
      ((Bizlet) bizlet).init(new DummyBizletSession(User.getCurrentUser()));
      return bizlet.updateUser(user).getUserKey();
    }).toString();

    Call c = web.post("cmd", "LeadEditBody", "ACTION_TYPE", "Save", "Name", name, "LeadPriorityCode", "1", "CustomerTypeCode", "1",
        "FirstName", "Ann", "LastName", "Smith", "Address1", "1 Main St", "Real__PhoneList", "10: 555-0100");
    String key = ((LeadPresentationBean) c.attrs.get("C3LeadMgmt.LeadHeaderBean")).getLeadBean().getLeadKey().toString();

    c = web.get("cmd", "LeadPartnerListBody", "LeadKey", key, "PartnerName", "P" + name);
    PartnerLeadListBean partners = (PartnerLeadListBean) c.attrs.get("PartnerLeadListBean");
    assertEquals(1, partners.getCount());
    assertEquals(partner, partners.getPartnerLeadBean(0).getPartnerKey());

    // the sales manager is mailed of it (LeadEmails, rule BusinessRule.C3_Leads.emailNotification new_lead)
    MailServer smtp = new MailServer();
    try {
      WebHarness.usePreferences("<BusinessRule><C3_Leads><emailNotification>new_lead</emailNotification></C3_Leads></BusinessRule>");
      c = web.post("cmd", "LeadAssignment", "LeadKey", key, "OP", "assignFRP", "FRPKey", partner.toString(), "FRUKey", userKey);
      assertEquals("/enterpriseMgr/dispatch?cmd=LeadPartnerListBody", c.forwardedTo);
      assertTrue(smtp.mail().waitForIncomingEmail(10000, 1));
      MimeMessage mail = smtp.mail().getReceivedMessages()[0];
      assertEquals(name + "@127.0.0.1", mail.getAllRecipients()[0].toString());
      assertTrue(GreenMailUtil.getBody(mail), GreenMailUtil.getBody(mail).contains(name));
    } finally {
      smtp.stop();
    }
    // the opportunity is the sales manager's: his organization reads it (ACL Lead Detail Default ACL)
    Map<String, Object> seller = new HashMap<>();
    WebHarness.login(seller, "enterpriseMgr", name.toLowerCase(), "Secret-123");
    LeadAssignmentListBean opportunities = (LeadAssignmentListBean) WebHarness.get(seller, "enterpriseMgr", "cmd",
        "LeadPartnerActivityList", "LeadKey", key).attrs.get("LeadPartnerAssignmentsPresentationBean");
    assertEquals(1, opportunities.getCount());
    assertEquals(partner, opportunities.getLeadAssignmentBean(0).getAssignedPartnerKey());

    c = web.get("cmd", "LeadRecommendedPartnersListBody", "LeadKey", key);
    assertEquals("/jsp/leadMgmt/LeadRecommendedPartnersListBody.jsp", c.forwardedTo);
    // no partner recommended: the lead goes to none and the lead list is shown
    web.get("cmd", "LeadAutoAssignmentList", "LeadKey_1", key, "Name_1", name);
    assertEquals(0, adminOpportunities(web, key));
    // a partner chosen on the page gets an opportunity of the lead, once only
    for (int i = 0; i < 2; i++) {
      web.post("cmd", "LeadAutoAssignment", "LeadKey", key, "Name", name, "PartnerKey_1", "99", "PartnerName_1", "Selnolia", "UserKey_1", "1");
    }
    assertEquals(1, adminOpportunities(web, key));
  }

  private static int adminOpportunities(PrfWeb web, String key) throws Exception {
    return ((LeadAssignmentListBean) web.get("cmd", "LeadPartnerActivityList", "LeadKey", key)
        .attrs.get("LeadPartnerAssignmentsPresentationBean")).getCount();
  }
}
