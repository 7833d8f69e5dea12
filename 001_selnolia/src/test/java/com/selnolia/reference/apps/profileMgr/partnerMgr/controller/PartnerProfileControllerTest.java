/*
 * Tests creating, listing and noting partners, refused saves, status notes and moves in the
 * hierarchy through the partner profile page. All tests share one ProfileMgrWeb built once, and so
 * one session. A savePartner call without PartnerKey works on the partner that session last held,
 * and two tests rely on that. notes() flattens a partner's notes into one string that the
 * assertions compare.
 */
package com.selnolia.reference.apps.profileMgr.partnerMgr.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ListIterator;

import org.junit.BeforeClass;
import org.junit.Test;

import com.selnolia.bean.simple.IRdListWeightPartner;
import com.selnolia.bean.simple.IRdListWeightPartnerList;
import com.selnolia.bean.simple.IRdProfileMgrNote;
import com.selnolia.bean.simple.IRdProfileMgrNoteList;
import com.selnolia.reference.apps.profileMgr.ProfileMgrWeb;
import com.selnolia.reference.apps.profileMgr.partnerMgr.bean.PartnerProfilePresentationBean;
import com.selnolia.test.WebHarness.Call;

/**
 * Partners created, updated and placed in the hierarchy through the partner profile page
 * (PartnerProfileController), found in the partner list, with the notes the partner events write.
 */
public class PartnerProfileControllerTest {

  /**
   * One session for the whole class, so each test first sets the partner it works on before any
   * save that omits PartnerKey.
   */
  private static ProfileMgrWeb web;

  @BeforeClass
  public static void login() throws Exception {
    web = new ProfileMgrWeb();
  }

  /**
   * Appends each note's text and a '|', so notes A and B give "A|B|" and no notes give an empty
   * string; the assertions expect the newest note first.
   */
  private static String notes(Long partnerKey) throws Exception {
    Call c = web.get("cmd", "ProfileMgrNotes", "ProfileKey", partnerKey.toString(), "ProfileType", "1");
    StringBuilder text = new StringBuilder();
    for (ListIterator it = ((IRdProfileMgrNoteList) c.attrs.get("ProfileMgr.NoteList")).getIterator(); it.hasNext();) {
      text.append(((IRdProfileMgrNote) it.next()).getNoteText()).append('|');
    }
    return text.toString();
  }

  @Test
  public void partnerIsCreatedListedAndNoted() throws Exception {
    String name = "PrfCreate" + ProfileMgrWeb.RUN;
    // PartnerKey -1 opens the page for a new partner.
    Call page = web.get("cmd", "PartnerProfileDisplay", "PartnerKey", "-1");
    assertEquals("/jsp/profileMgr/partnerMgr/PartnerProfileFrames.jsp", page.forwardedTo);

    Long key = web.createPartner(name, null);
    assertNotNull(key);

    // The search uses the lowercase name, and the run-unique name is expected to match exactly one
    // row, the new partner.
    Call list = web.get("cmd", "PartnerList", "PartnerName", name.toLowerCase());
    assertEquals("/jsp/profileMgr/partnerMgr/PartnerList.jsp", list.forwardedTo);
    IRdListWeightPartnerList partners = (IRdListWeightPartnerList) list.attrs.get("iRdListWeightPartnerList");
    assertEquals(1, partners.getCount());
    assertEquals(key, ((IRdListWeightPartner) partners.getIterator().next()).getPartnerKey());

    // The create writes exactly one note.
    assertEquals("Profile created.|", notes(key));

    // a note of the administrator's, private
    web.post("cmd", "ProfileMgrNotes", "ProfileKey", key.toString(), "ProfileType", "1", "operation", "createNoteOperation",
        "NoteText", "Call back in May", "privateNote", "on");
    // The new private note is listed ahead of the earlier one.
    assertEquals("Call back in May|Profile created.|", notes(key));
  }

  @Test
  public void saveWithoutCompanyIdIsRefusedOnItsTab() throws Exception {
    PartnerProfilePresentationBean bean = web.savePartner("PartnerKey", "-1", "PartnerName", "PrfNoId" + ProfileMgrWeb.RUN,
        "ExternalPartnerID", "PrfNoId" + ProfileMgrWeb.RUN, "Address_Address1", "1 Main St", "Address_City", "Springfield",
        "Address_State", "1", "Address_Country", "1", "Address_PostalCode", "12345");
    // The refusal comes back as one string, "Detail" and '#' before the message, and no partner
    // key is assigned.
    assertEquals("Detail#Please enter the company ID.", bean.getSaveResults());
    assertNull(bean.getDataBean().getPartnerKey());

    // a partner ID another partner has
    bean = web.savePartner("BusinessID", "B1", "ExternalPartnerID", "Selnolia");
    assertEquals("Detail#Another partner already has this partner ID.", bean.getSaveResults());
  }

  @Test
  public void statusChangeIsNotedOnce() throws Exception {
    Long key = web.createPartner("PrfStatus" + ProfileMgrWeb.RUN, null);
    // Saves status code 20 with a reason on the partner just created, which the session then
    // holds.
    PartnerProfilePresentationBean bean = web.savePartner("PartnerKey", key.toString(), "Partner_PartnerStatusCode", "20",
        "Partner_StatusChangeReason", "late payments");
    assertNull(bean.getSaveResults());
    assertEquals(Long.valueOf(20), bean.getDataBean().getPartnerStatusCode());
    // a later save without a status change writes no second note
    assertNull(web.savePartner("PartnerName", "PrfStatus2" + ProfileMgrWeb.RUN).getSaveResults());
    String notes = notes(key);
    assertTrue(notes, notes.contains("Profile created.|"));
    // Equal first and last index means "Status changed" appears at most once; the next assertion
    // makes sure it appears.
    assertEquals(notes, notes.indexOf("Status changed"), notes.lastIndexOf("Status changed"));
    assertTrue(notes, notes.contains("Status changed to On Hold. Reason: late payments|"));
  }

  @Test
  public void childrenArePlacedAndMovedInTheHierarchy() throws Exception {
    Long root = web.createPartner("PrfRoot" + ProfileMgrWeb.RUN, null);
    Long a = web.createPartner("PrfChildA" + ProfileMgrWeb.RUN, root);
    Long b = web.createPartner("PrfChildB" + ProfileMgrWeb.RUN, root);
    // Creating a child writes a note on the parent naming the child.
    assertTrue(notes(root).contains("Partner PrfChildA" + ProfileMgrWeb.RUN + " added below this partner."));

    // Asks to move A under B on the Hierarchy tab; an empty tab error means the move was accepted.
    PartnerProfilePresentationBean bean = (PartnerProfilePresentationBean) web.get("cmd", "PartnerProfileDisplay",
        "PartnerKey", a.toString(), "FrameSection", "Data", "_Tab", "Hierarchy", "_MoveNode", "true",
        "NodeToMove", a.toString(), "TargetParent", b.toString()).attrs.get("presentationBean");
    assertEquals("", bean.getTabError());
    bean = (PartnerProfilePresentationBean) web.get("cmd", "PartnerProfileDisplay", "PartnerKey", a.toString(),
        "FrameSection", "Data").attrs.get("presentationBean");
    // A reload shows B as A's parent while the root key stays the original root.
    assertEquals(b, bean.getDataBean().getParentKey());
    assertEquals(root, bean.getDataBean().getRootPartnerKey());

    // the root cannot go below its own descendant
    bean = (PartnerProfilePresentationBean) web.get("cmd", "PartnerProfileDisplay", "PartnerKey", root.toString(),
        "FrameSection", "Data", "_MoveNode", "true", "NodeToMove", root.toString(), "TargetParent", a.toString())
        .attrs.get("presentationBean");
    // After the move A is a grandchild of the root, so this move must be refused with a non-empty
    // tab error.
    assertTrue(bean.getTabError(), bean.getTabError().length() > 0);
  }
}
