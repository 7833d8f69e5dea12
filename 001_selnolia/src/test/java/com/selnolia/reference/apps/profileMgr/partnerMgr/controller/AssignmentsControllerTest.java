/*
 * Tests that a new account shows in a node's assignments, can be unassigned and assigned again
 * there, and can be assigned to and taken from user 1. Page results are reduced by names() to the
 * listed partner names. The user assignments are instead counted through IPartnerAssignments. The
 * run-unique name limits every search to the one new account.
 */
package com.selnolia.reference.apps.profileMgr.partnerMgr.controller;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.ListIterator;

import org.junit.Test;

import com.selnolia.api.apps.profileMgr.partnerMgr.IPartnerAssignments;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.bean.simple.IRdNodeXPartnerAssignment;
import com.selnolia.dataservices.DataListBean;
import com.selnolia.reference.apps.profileMgr.ProfileMgrWeb;
import com.selnolia.test.WebHarness;
import com.selnolia.test.WebHarness.Call;

/**
 * Accounts assigned to and taken from a node and a user through the assignment pages
 * (AssignmentsController), searched by the assigned partner's name.
 */
public class AssignmentsControllerTest {

  /**
   * Collects the assigned partner name of each row of the call's partnerList in list order; no
   * rows give an empty list.
   */
  private static List<String> names(Call c) throws Exception {
    List<String> names = new ArrayList<>();
    for (ListIterator it = ((DataListBean) c.attrs.get("partnerList")).getIterator(); it.hasNext();) {
      names.add(((IRdNodeXPartnerAssignment) it.next()).getAssignedPartnerName());
    }
    return names;
  }

  @Test
  public void accountsAreAssignedToNodesAndUsers() throws Exception {
    ProfileMgrWeb web = new ProfileMgrWeb();
    String name = "PrfAssign" + ProfileMgrWeb.RUN;
    // No parent key, so the account is created at the top of the hierarchy.
    Long account = web.createPartner(name, null);

    // a new account is assigned to its creator's node
    Call c = web.get("cmd", "NodeXPartnerAssignments", "PartnerKey", "99", "PartnerName", name);
    assertEquals("/jsp/profileMgr/partnerMgr/NodeXPartnerAssignments.jsp", c.forwardedTo);
    assertEquals(Arrays.asList(name), names(c));

    // RowCount 1 with Checkbox0 holding the account key selects that one row; afterwards the
    // search finds nothing.
    c = web.post("cmd", "NodeXPartnerAssignments", "PartnerKey", "99", "PartnerName", name, "Operation", "Unassign",
        "RowCount", "1", "Checkbox0", account.toString());
    assertEquals(Arrays.asList(), names(c));

    web.post("cmd", "AssignNodeXPartnerAssignments", "PartnerKey", "99", "AssignersPartnerKey", "99", "PartnerName", name,
        "Operation", "Assign", "RowCount", "1", "Checkbox0", account.toString());
    // A plain GET re-reads the node list, because the Assign post's own page is not checked.
    assertEquals(Arrays.asList(name), names(web.get("cmd", "NodeXPartnerAssignments", "PartnerKey", "99", "PartnerName", name)));

    // the administrator's own accounts
    c = web.post("cmd", "AssignUserXPartnerAssignments", "UserKey", "1", "AssignersPartnerKey", "99", "PartnerName", name,
        "Operation", "Assign", "RowCount", "1", "Checkbox0", account.toString());
    assertEquals("/jsp/profileMgr/partnerMgr/AssignUserXPartnerAssignments.jsp", c.forwardedTo);
    IPartnerAssignments assignments = (IPartnerAssignments) OMWrapper.getObject(IPartnerAssignments.class);
    ArrayList<Long> keys = new ArrayList<>(Arrays.asList(account));
    // Counts rows for user key 1 and this account only: one after the assign, none after the
    // unassign below.
    assertEquals(1, assignments.getUserXPartnerAssignmentList(new ArrayList<>(Arrays.asList(1L)), keys).getCount());
    web.post("cmd", "UserXPartnerAssignments", "UserKey", "1", "PartnerName", name, "Operation", "Unassign",
        "RowCount", "1", "Checkbox0", account.toString());
    assertEquals(0, assignments.getUserXPartnerAssignmentList(new ArrayList<>(Arrays.asList(1L)), keys).getCount());
  }
}
