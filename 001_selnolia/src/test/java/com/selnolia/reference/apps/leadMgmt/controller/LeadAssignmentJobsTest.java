/*
 * Exercises a lead's assignment to partners through the lead management screens. Each test builds
 * its own partner, a sales manager user of that partner and leads saved from the lead page, with
 * unique names taken from System.nanoTime. Assignments are posted in the enterprise session of
 * ProfileMgrWeb, then read or answered in a second session logged in as the sales manager. Mail
 * rules are switched on by loading preference XML, and a local MailServer, stopped in finally,
 * receives the notifications. Small helpers post the close and retract actions and count a lead's
 * opportunities as the enterprise sees them.
 */
package com.selnolia.reference.apps.leadMgmt.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jakarta.mail.internet.MimeMessage;

import org.junit.Test;

import com.icegreen.greenmail.util.GreenMailUtil;

import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.apps.profileMgr.userMgr.bizlet.UserBizlet;
import com.selnolia.bean.simple.LeadAssignmentListBean;
import com.selnolia.bean.simple.LeadBean;
import com.selnolia.bean.simple.LeadXNotesBean;
import com.selnolia.bean.simple.PartnerLeadListBean;
import com.selnolia.bean.simple.UserContactBean;
import com.selnolia.bean.simple.UserXFunctionBean;
import com.selnolia.dcm.authentication.User;
import com.selnolia.dcm.bizlet.Bizlet;
import com.selnolia.dcm.bizlet.DummyBizletSession;
import com.selnolia.reference.apps.leadMgmt.LeadConstants;
import com.selnolia.reference.apps.leadMgmt.bean.LeadNotesListPresentationBean;
import com.selnolia.reference.apps.leadMgmt.bean.LeadPresentationBean;
import com.selnolia.reference.apps.mktMgr.MailServer;
import com.selnolia.reference.apps.profileMgr.ProfileMgrWeb;
import com.selnolia.test.WebHarness;
import com.selnolia.test.WebHarness.Call;

/**
 * A lead's partner screens: the partners whose sales managers may take it (LeadPartnerListBody), its
 * assignment to one (LeadAssignment, OP assignFRP; its sales manager mailed), the partners' opportunities of it
 * (LeadPartnerActivityList), its recommended partners (LeadRecommendedPartnersListBody) and its
 * automatic assignments (LeadAutoAssignmentList, LeadAutoAssignment); an opportunity retracted
 * (LeadPartnerActivityList, RETRACT) by the enterprise and by the partner's sales manager.
 */
public class LeadAssignmentJobsTest {

  /** A sales manager of the partner (user of the login name in lower case, password Secret-123): its key. */
  static String salesManager(ProfileMgrWeb web, Long partner, String name) throws Exception {
    // The login is the lower-cased name, which the tests reuse to log in and to match retraction
    // notes; the mail address keeps the name as given, so each test finds its own mails.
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
    // The user is saved through UserBizlet inside a request of the enterprise session, so
    // User.getCurrentUser yields that session's user for the bizlet session. The key is returned
    // as text, the form in which the assignment posts send it.
    return WebHarness.during(web.session, "enterpriseMgr", () -> {
      UserBizlet bizlet = (UserBizlet) OMWrapper.getObject(UserBizlet.class);
      ((Bizlet) bizlet).init(new DummyBizletSession(User.getCurrentUser()));
      return bizlet.updateUser(user).getUserKey();
    }).toString();
  }

  /** A lead saved from its page: its key. */
  static String lead(ProfileMgrWeb web, String name) throws Exception {
    // Saves with the minimal fields a lead page needs; the key is read from the header bean that
    // the save leaves in the request attributes.
    Call c = web.post("cmd", "LeadEditBody", "ACTION_TYPE", "Save", "Name", name, "LeadPriorityCode", "1", "CustomerTypeCode", "1",
        "FirstName", "Ann", "LastName", "Smith", "Address1", "1 Main St", "Real__PhoneList", "10: 555-0100");
    return ((LeadPresentationBean) c.attrs.get("C3LeadMgmt.LeadHeaderBean")).getLeadBean().getLeadKey().toString();
  }

  @Test
  public void leadIsAssignedToAPartnersSalesManager() throws Exception {
    ProfileMgrWeb web = new ProfileMgrWeb();
    String name = "Lead" + System.nanoTime();
    Long partner = web.createPartner("P" + name, null);
    String userKey = salesManager(web, partner, name);
    String key = lead(web, name);

    // Searched by the partner's unique name, so exactly one partner row is expected.
    Call c = web.get("cmd", "LeadPartnerListBody", "LeadKey", key, "PartnerName", "P" + name);
    PartnerLeadListBean partners = (PartnerLeadListBean) c.attrs.get("PartnerLeadListBean");
    assertEquals(1, partners.getCount());
    assertEquals(partner, partners.getPartnerLeadBean(0).getPartnerKey());

    // the sales manager is mailed of it (LeadEmails, rule BusinessRule.C3_Leads.emailNotification new_lead)
    MailServer smtp = new MailServer();
    try {
      // Loads the new_lead notification rule before the assignment post, which sends the mail
      // checked below.
      WebHarness.usePreferences("<BusinessRule><C3_Leads><emailNotification>new_lead</emailNotification></C3_Leads></BusinessRule>");
      // FRPKey carries the partner and FRUKey the sales manager who receives the lead.
      c = web.post("cmd", "LeadAssignment", "LeadKey", key, "OP", "assignFRP", "FRPKey", partner.toString(), "FRUKey", userKey);
      assertEquals("/enterpriseMgr/dispatch?cmd=LeadPartnerListBody", c.forwardedTo);
      // Waits up to ten seconds for one message, because the notification may arrive after the
      // post has returned.
      assertTrue(smtp.mail().waitForIncomingEmail(10000, 1));
      MimeMessage mail = smtp.mail().getReceivedMessages()[0];
      assertEquals(name + "@127.0.0.1", mail.getAllRecipients()[0].toString());
      assertTrue(GreenMailUtil.getBody(mail), GreenMailUtil.getBody(mail).contains(name));
    } finally {
      smtp.stop();
    }
    // the opportunity is the sales manager's: his organization reads it, and the enterprise (ACL Lead Detail Default ACL)
    Map<String, Object> seller = new HashMap<>();
    WebHarness.login(seller, "enterpriseMgr", name.toLowerCase(), "Secret-123");
    LeadAssignmentListBean opportunities = (LeadAssignmentListBean) WebHarness.get(seller, "enterpriseMgr", "cmd",
        "LeadPartnerActivityList", "LeadKey", key).attrs.get("LeadPartnerAssignmentsPresentationBean");
    assertEquals(1, opportunities.getCount());
    assertEquals(partner, opportunities.getLeadAssignmentBean(0).getAssignedPartnerKey());
    // The enterprise session counts the same single opportunity.
    assertEquals(1, adminOpportunities(web, key));

    c = web.get("cmd", "LeadRecommendedPartnersListBody", "LeadKey", key);
    assertEquals("/jsp/leadMgmt/LeadRecommendedPartnersListBody.jsp", c.forwardedTo);
    // the recommended partners always chosen on their page (rule recommendedPartnerPopup Always): the lead goes to none yet
    String store = System.getProperty(com.selnolia.api.resourceLocator.ResourceLocator.STORE_PROPERTY);
    WebHarness.usePreferences("<BusinessRule><C3_Leads><recommendedPartnerPopup>Always</recommendedPartnerPopup></C3_Leads></BusinessRule>");
    try {
      // Only the listing page is opened and nothing is chosen, so the count stays at one.
      web.get("cmd", "LeadAutoAssignmentList", "LeadKey_1", key, "Name_1", name);
    } finally {
      WebHarness.setPreferencesStore(store);
    }
    assertEquals(1, adminOpportunities(web, key));
    // partners chosen on the page get an opportunity of the lead, once only
    for (int i = 0; i < 2; i++) {
      web.post("cmd", "LeadAutoAssignment", "LeadKey", key, "Name", name, "PartnerKey_1", "99", "PartnerName_1", "Selnolia", "UserKey_1", "1",
          "PartnerKey_2", partner.toString(), "PartnerName_2", "P" + name, "UserKey_2", userKey);
    }
    assertEquals(2, adminOpportunities(web, key));
  }

  @Test
  public void autoAssignmentTakesTheLeadOfTheRequestOverOneLeftByAnAbandonedPage() throws Exception {
    ProfileMgrWeb web = new ProfileMgrWeb();
    String name = "Lead" + System.nanoTime();
    Long partner = web.createPartner("P" + name, null);
    String userKey = salesManager(web, partner, name);
    // Two leads: the recommended page of the first is opened and left, and the second is chosen by
    // its own post.
    String left = lead(web, name + "a");
    String chosen = lead(web, name + "b");
    String store = System.getProperty(com.selnolia.api.resourceLocator.ResourceLocator.STORE_PROPERTY);
    WebHarness.usePreferences("<BusinessRule><C3_Leads><recommendedPartnerPopup>Always</recommendedPartnerPopup></C3_Leads></BusinessRule>");
    try {
      // the recommended partners page of the first lead is left without choosing
      web.get("cmd", "LeadAutoAssignmentList", "LeadKey_1", left, "Name_1", name + "a");
      web.post("cmd", "LeadAutoAssignment", "LeadKey", chosen, "Name", name + "b", "PartnerKey_1", partner.toString(),
          "PartnerName_1", "P" + name, "UserKey_1", userKey);
      assertEquals(1, adminOpportunities(web, chosen));
      // The lead of the abandoned page got nothing, so the LeadKey of the request decided the
      // assignment.
      assertEquals(0, adminOpportunities(web, left));
      // the recommended partners page posts an empty lead key field: the lead of the page is assigned
      web.get("cmd", "LeadAutoAssignmentList", "LeadKey_1", left, "Name_1", name + "a");
      // LeadKey and Name are empty here, so the lead comes from the page opened just before and
      // the lead that was left is assigned.
      web.post("cmd", "LeadAutoAssignment", "LeadKey", "", "Name", "", "PartnerKey_1", partner.toString(),
          "PartnerName_1", "P" + name, "UserKey_1", userKey);
      assertEquals(1, adminOpportunities(web, left));
    } finally {
      WebHarness.setPreferencesStore(store);
    }
  }

  @Test
  public void leadNameWithAsterisksIsMailedAsWritten() throws Exception {
    ProfileMgrWeb web = new ProfileMgrWeb();
    String name = "Lead" + System.nanoTime();
    Long partner = web.createPartner("P" + name, null);
    String userKey = salesManager(web, partner, name);
    // The asterisks must reach the mail body unchanged, which the contains check below tests.
    String leadName = name + " *hot* deal";
    String key = lead(web, leadName);
    MailServer smtp = new MailServer();
    try {
      WebHarness.usePreferences("<BusinessRule><C3_Leads><emailNotification>new_lead</emailNotification></C3_Leads></BusinessRule>");
      web.post("cmd", "LeadAssignment", "LeadKey", key, "OP", "assignFRP", "FRPKey", partner.toString(), "FRUKey", userKey);
      assertTrue(smtp.mail().waitForIncomingEmail(10000, 1));
      String body = GreenMailUtil.getBody(smtp.mail().getReceivedMessages()[0]);
      assertTrue(body, body.contains(leadName));
    } finally {
      smtp.stop();
    }
  }

  @Test
  public void opportunitiesAreRetractedByTheEnterpriseAndByThePartner() throws Exception {
    ProfileMgrWeb web = new ProfileMgrWeb();
    String name = "Lead" + System.nanoTime();
    Long partner = web.createPartner("P" + name, null);
    String userKey = salesManager(web, partner, name);
    String first = lead(web, name + "a");
    String second = lead(web, name + "b");
    // Both leads are assigned before the retract_lead rule is loaded and before the mail server
    // starts.
    for (String key : new String[] {first, second}) {
      web.post("cmd", "LeadAssignment", "LeadKey", key, "OP", "assignFRP", "FRPKey", partner.toString(), "FRUKey", userKey);
    }
    Map<String, Object> seller = new HashMap<>();
    WebHarness.login(seller, "enterpriseMgr", name.toLowerCase(), "Secret-123");

    // the sales manager is mailed of each (rule retract_lead)
    MailServer smtp = new MailServer();
    try {
      WebHarness.usePreferences("<BusinessRule><C3_Leads><emailNotification>retract_lead</emailNotification></C3_Leads></BusinessRule>");
      // One retraction from the enterprise session and one from the sales manager's; each must
      // leave the opportunity in the retracted status.
      assertEquals(LeadConstants.RETRACTED_OPPORTUNITY_STATUS, retract(web.session, first));
      assertEquals(LeadConstants.RETRACTED_OPPORTUNITY_STATUS, retract(seller, second));
      assertTrue(smtp.mail().waitForIncomingEmail(10000, 2));
      // Two mails to the sales manager, one for each retraction.
      assertEquals(2, smtp.containing(name + "@127.0.0.1").size());
    } finally {
      smtp.stop();
    }
    // the enterprise reads who retracted it
    List<?> notes = ((LeadNotesListPresentationBean) web.get("cmd", "LeadNotesList", "LeadKey", second)
        .attrs.get("LeadNotesPresentationList")).getNotes();
    // The note must end with the lower-cased login of the sales manager, who retracted the second
    // lead.
    assertTrue(notes.stream().anyMatch(n -> String.valueOf(((LeadXNotesBean) n).getText()).endsWith("retracted by " + name.toLowerCase() + ".")));
  }

  @Test
  public void partnerAcceptsDeclinesAndClosesOpportunities() throws Exception {
    ProfileMgrWeb web = new ProfileMgrWeb();
    String name = "Lead" + System.nanoTime();
    Long partner = web.createPartner("P" + name, null);
    String userKey = salesManager(web, partner, name);
    // Keys of the opportunities, read as the first assignment of each lead's partner activity
    // list; the answers are posted on these keys, not on the leads.
    String[] opportunities = new String[3];
    for (int i = 0; i < 3; i++) {
      String key = lead(web, name + i);
      web.post("cmd", "LeadAssignment", "LeadKey", key, "OP", "assignFRP", "FRPKey", partner.toString(), "FRUKey", userKey);
      opportunities[i] = ((LeadAssignmentListBean) web.get("cmd", "LeadPartnerActivityList", "LeadKey", key)
          .attrs.get("LeadPartnerAssignmentsPresentationBean")).getLeadAssignmentBean(0).getLeadKey().toString();
    }
    Map<String, Object> seller = new HashMap<>();
    WebHarness.login(seller, "enterpriseMgr", name.toLowerCase(), "Secret-123");
    MailServer smtp = new MailServer();
    try {
      WebHarness.usePreferences("<BusinessRule><C3_Leads><emailNotification>accepted_lead, declined_lead, partner_closure"
          + "</emailNotification></C3_Leads></BusinessRule>");
      // the partner's answers on the opportunity's page: accepted, declined (with its reason), accepted then won
      answer(seller, opportunities[0], "OpportunityStatusCode", "20");
      answer(seller, opportunities[1], "OpportunityStatusCode", "30", "CloseText", "out of our region");
      answer(seller, opportunities[2], "OpportunityStatusCode", "20");
      // A second answer on the opportunity just accepted; the close code of the returned lead
      // shows the win.
      LeadBean won = answer(seller, opportunities[2], "OpportunityStatusCode", "40", "WinFlag", "50", "CloseText", "signed");
      assertEquals(LeadConstants.CLOSED_LEAD_DETAIL_WIN_STATUS, won.getLeadCloseCode());
      assertTrue(smtp.mail().waitForIncomingEmail(10000, 4));
      assertEquals(4, smtp.containing("leads@127.0.0.1").size());
    } finally {
      smtp.stop();
    }
    // Note fragments expected on each opportunity in order: accepted, declined with the seller's
    // login and reason, and won with its close text.
    String[] notes = {"was accepted by", "was declined by " + name.toLowerCase() + ": out of our region", "(won): signed"};
    for (int i = 0; i < 3; i++) {
      String note = notes[i];
      List<?> list = ((LeadNotesListPresentationBean) WebHarness.get(seller, "enterpriseMgr", "cmd", "LeadNotesList", "LeadKey",
          opportunities[i]).attrs.get("LeadNotesPresentationList")).getNotes();
      assertTrue(note, list.stream().anyMatch(n -> String.valueOf(((LeadXNotesBean) n).getText()).contains(note)));
    }
    // one closed as won by its status is closed: a later answer leaves it as it is
    answer(seller, opportunities[0], "OpportunityStatusCode", "50");
    assertEquals(LeadConstants.CLOSED_LEAD_DETAIL_WIN_STATUS,
        answer(seller, opportunities[0], "OpportunityStatusCode", "20").getOpportunityStatusCode());
  }

  /** Closes (ACTION_TYPE Close) the opportunity from its page with the fields given: the lead then. */
  private static LeadBean answer(Map<String, Object> session, String opportunity, String... fields) throws Exception {
    // The six fixed entries (command, opportunity key and the Close action) go first, then the
    // caller's name-value pairs; with four field strings the array holds ten entries.
    String[] params = new String[fields.length + 6];
    System.arraycopy(new String[] {"cmd", "LeadEditBody", "LeadKey", opportunity, "ACTION_TYPE", "Close"}, 0, params, 0, 6);
    System.arraycopy(fields, 0, params, 6, fields.length);
    return ((LeadPresentationBean) WebHarness.post(session, "enterpriseMgr", params).attrs.get("C3LeadMgmt.LeadHeaderBean")).getLeadBean();
  }

  /** Retracts the lead's opportunity from its partner activity page: its status then. */
  private static Long retract(Map<String, Object> session, String leadKey) throws Exception {
    // The first request reads the opportunity key from the lead's first assignment; the second
    // posts RETRACT for that key on the same page and reads the status of the first row
    // afterwards.
    Long opportunity = ((LeadAssignmentListBean) WebHarness.get(session, "enterpriseMgr", "cmd", "LeadPartnerActivityList", "LeadKey", leadKey)
        .attrs.get("LeadPartnerAssignmentsPresentationBean")).getLeadAssignmentBean(0).getLeadKey();
    return ((LeadAssignmentListBean) WebHarness.get(session, "enterpriseMgr", "cmd", "LeadPartnerActivityList", "LeadKey", leadKey,
        "ACTION_TYPE", "RETRACT", "retractLeadKey", opportunity.toString()).attrs.get("LeadPartnerAssignmentsPresentationBean"))
        .getLeadAssignmentBean(0).getOpportunityStatusCode();
  }

  /**
   * Counts the lead's assignment rows as the enterprise session sees them.
   */
  private static int adminOpportunities(ProfileMgrWeb web, String key) throws Exception {
    return ((LeadAssignmentListBean) web.get("cmd", "LeadPartnerActivityList", "LeadKey", key)
        .attrs.get("LeadPartnerAssignmentsPresentationBean")).getCount();
  }
}
