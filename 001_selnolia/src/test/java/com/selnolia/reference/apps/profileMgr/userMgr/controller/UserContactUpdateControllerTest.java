/*
 * Replaces UserDetail.jsp with a handler that caches a user contact helper in the session. It then
 * creates one partner and reads that partner's group key from UserList, once for the whole class.
 * The tests create users through a CreateNewUser GET followed by a createExecute post, update one
 * user, and check UserList, the ProfileMgrNotes text, the stored last name and the new user's own
 * login. The static fields web, partnerKey and groupKey are shared by both tests, and the handler
 * is registered before any call and unregistered after all of them.
 */
package com.selnolia.reference.apps.profileMgr.userMgr.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.ListIterator;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.selnolia.api.apps.profileMgr.partnerMgr.IAccGroupHelper;
import com.selnolia.api.apps.profileMgr.userMgr.IAccUserContactHelper;
import com.selnolia.api.apps.profileMgr.userMgr.IUserMgrAPI;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.bean.simple.IRdProfileMgrNote;
import com.selnolia.bean.simple.IRdProfileMgrNoteList;
import com.selnolia.bean.simple.IRdUser;
import com.selnolia.bean.simple.IRdUserList;
import com.selnolia.dcm.core.DCMSessionData;
import com.selnolia.dcm.core.SelnoliaSession;
import com.selnolia.reference.apps.profileMgr.ProfileMgrWeb;
import com.selnolia.test.WebHarness;
import com.selnolia.test.WebHarness.Call;

/**
 * Users created and updated through the user page (CreateNewUser / SysUserDetailData, whose JSP
 * keeps the user in the session) and UserContactUpdate, listed by UserList, with the notes of the
 * user events.
 */
public class UserContactUpdateControllerTest {

  /**
   * The same path is the key of the page handler and the forward target the tests expect.
   */
  private static final String PAGE = "/jsp/profileMgr/userMgr/UserDetail.jsp";
  private static ProfileMgrWeb web;
  private static Long partnerKey;
  private static Long groupKey;

  @BeforeClass
  public static void partner() throws Exception {
    // the user page's scriptlet: the user shown is kept in the session for UserContactUpdate
    WebHarness.PAGES.put(PAGE, c -> {
      try {
        IUserMgrAPI userMgr = (IUserMgrAPI) OMWrapper.getObject(IUserMgrAPI.class);
        // A helper the controller left in the request wins. Otherwise a UserKey parameter loads
        // that existing user, and no UserKey yields a helper for a new user.
        IAccUserContactHelper helper = (IAccUserContactHelper) c.attrs.get("iRdUserContactHelper");
        String userKey = c.params.containsKey("UserKey") ? c.params.get("UserKey")[0] : null;
        if (helper == null) {
          helper = userKey == null ? userMgr.getNewUserContactHelper() : userMgr.getUserContactHelper(Long.valueOf(userKey));
        }
        SelnoliaSession.getCurrentSession().cache("UserContactHelperObj", helper);
      } catch (Exception e) {
        // Wrapping the checked exception lets a failure in the page handler surface as an
        // unchecked exception from the call.
        throw new IllegalStateException(e);
      }
    });
    web = new ProfileMgrWeb();
    partnerKey = web.createPartner("PrfUsers" + ProfileMgrWeb.RUN, null);
    // The partner's group key comes from the iRdGroupHelper attribute that UserList sets; create
    // needs it for both of its requests.
    groupKey = ((IAccGroupHelper) web.get("cmd", "UserList", "PartnerKey", partnerKey.toString()).attrs.get("iRdGroupHelper"))
        .getDataBean().getGroupKey();
  }

  @AfterClass
  public static void noPage() {
    // PAGES is static on WebHarness, so the handler would otherwise stay registered after this
    // class.
    WebHarness.PAGES.remove(PAGE);
  }

  private static Call create(String login) throws Exception {
    // This GET must forward to PAGE first: the handler then caches a new-user helper, since no
    // UserKey is sent, before the createExecute post.
    assertEquals(PAGE, web.get("cmd", "CreateNewUser", "GroupKey", groupKey.toString()).forwardedTo);
    return web.post("cmd", "UserContactUpdate", "Command", "createExecute", "GroupKey", groupKey.toString(),
        "userLogin", login, "Password1", "Secret-123", "UserContact_FirstName", "Pat", "UserContact_LastName", "Lee",
        "UserContact_EmailAddress", login + "@127.0.0.1", "UserType", "DirectUser",
        "ExecuteRedirectTo", "dispatch?cmd=SysUserDetailData");
  }

  /**
   * Joins the note texts, each followed by '|'. One note "User profile created." gives "User
   * profile created.|". The tests pass type 2 with a user key and type 1 with a partner key.
   */
  private static String notes(Long key, int type) throws Exception {
    Call c = web.get("cmd", "ProfileMgrNotes", "ProfileKey", key.toString(), "ProfileType", Integer.toString(type));
    StringBuilder text = new StringBuilder();
    for (ListIterator it = ((IRdProfileMgrNoteList) c.attrs.get("ProfileMgr.NoteList")).getIterator(); it.hasNext();) {
      text.append(((IRdProfileMgrNote) it.next()).getNoteText()).append('|');
    }
    return text.toString();
  }

  @Test
  public void userIsCreatedListedUpdatedAndLogsIn() throws Exception {
    String login = "prfu" + ProfileMgrWeb.RUN.toLowerCase();
    Call c = create(login);
    assertTrue(c.redirect, c.redirect.startsWith("dispatch?cmd=SysUserDetailData&UserKey="));
    // The 8 is the length of "UserKey=", so a redirect ending in "&UserKey=123" yields 123.
    Long userKey = Long.valueOf(c.redirect.substring(c.redirect.indexOf("UserKey=") + 8));

    IRdUserList users = (IRdUserList) web.get("cmd", "UserList", "PartnerKey", partnerKey.toString()).attrs.get("iRdUserList");
    // Exactly one user, the one just created, is expected in the partner's list.
    assertEquals(1, users.getCount());
    assertEquals(login, ((IRdUser) users.getIterator().next()).getUserLogin());
    assertEquals("User profile created.|", notes(userKey, 2));
    assertTrue(notes(partnerKey, 1).contains("User " + login + " added."));

    // Forwarding to PAGE with this UserKey caches this user's helper before the update post.
    assertEquals(PAGE, web.get("cmd", "SysUserDetailData", "UserKey", userKey.toString()).forwardedTo);
    c = web.post("cmd", "UserContactUpdate", "Command", "updateExecute", "UserKey", userKey.toString(),
        "UserContact_LastName", "Lee-Smith", "User_UserStatusCode", "20", "User_StatusChangeReason", "on leave",
        "ExecuteRedirectTo", "dispatch?cmd=SysUserDetailData&UserKey=" + userKey);
    assertNotNull(c.redirect);
    IUserMgrAPI userMgr = (IUserMgrAPI) OMWrapper.getObject(IUserMgrAPI.class);
    assertEquals("Lee-Smith", userMgr.getUserContactHelper(userKey, false).getDataBean().getLastName());
    // Status code 20 with a reason is expected to add the note "Status changed to On Hold. Reason:
    // on leave".
    assertTrue(notes(userKey, 2), notes(userKey, 2).contains("Status changed to On Hold. Reason: on leave|"));

    // the user (owner of its row) opens its own pages, with its partner's data
    java.util.Map<String, Object> own = new java.util.HashMap<>();
    // A separate session map keeps the new user's login apart from the enterpriseMgr session held
    // by web.
    WebHarness.login(own, "enterpriseMgr", login, "Secret-123");
    assertEquals(PAGE, WebHarness.get(own, "enterpriseMgr", "cmd", "SysUserDetailData", "UserKey", userKey.toString()).forwardedTo);
    c = WebHarness.get(own, "enterpriseMgr", "cmd", "UserPreferences", "UserKey", userKey.toString());
    assertEquals("/jsp/profileMgr/preferences/UserPreferences.jsp", c.forwardedTo);
  }

  @Test
  public void takenLoginIsRefusedOnTheUserPage() throws Exception {
    // The login "admin" already exists, so creation stays on PAGE with an error message instead of
    // redirecting.
    Call c = create("admin");
    assertEquals(PAGE, c.forwardedTo);
    assertEquals("A user with this login already exists.", c.attrs.get("ErrorMessage"));
  }
}
