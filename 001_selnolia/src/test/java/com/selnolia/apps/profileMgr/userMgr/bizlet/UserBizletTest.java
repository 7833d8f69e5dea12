/*
 * Exercises the user bizlet's updateUser, getUser and synchronizeUser procedures, plus deletion
 * through IUserMgrAPI. The @BeforeClass method creates one partner that both tests share. Each
 * call goes through invoke, which runs invokeNow inside a request of the administrator's session.
 * One login is refused without roles, then saved with a role, read back by login, and renamed. It
 * then logs in, is deleted, and after that can neither be read nor log in. A second test checks
 * how synchronizeUser treats an unknown action and the Delete action.
 */
package com.selnolia.apps.profileMgr.userMgr.bizlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.BeforeClass;
import org.junit.Test;

import com.selnolia.api.apps.profileMgr.userMgr.IUserMgrAPI;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.bean.simple.UserContactBean;
import com.selnolia.bean.simple.UserSyncBean;
import com.selnolia.dcm.authentication.User;
import com.selnolia.dcm.bizlet.Bizlet;
import com.selnolia.dcm.bizlet.DummyBizletSession;
import com.selnolia.dcm.bizlet.HashtableParameterAccessor;
import com.selnolia.dcm.bizlet.ReflectiveBizletInvoker;
import com.selnolia.reference.apps.profileMgr.ProfileMgrWeb;
import com.selnolia.test.WebHarness;

/**
 * The user bizlet (object map UserBizlet) through the bizlet invoker, as the administrator: a user
 * created, read and updated; then deleted through the user manager (UserMgrBizAPI).
 */
public class UserBizletTest {

  /**
   * Set once by partner() before any test and only read afterwards; newUser attaches every user to
   * partnerKey.
   */
  private static ProfileMgrWeb web;
  private static Long partnerKey;

  @BeforeClass
  public static void partner() throws Exception {
    web = new ProfileMgrWeb();
    partnerKey = web.createPartner("PrfBizlet" + ProfileMgrWeb.RUN, null);
  }

  /** The procedure run in a request of the administrator's session, as a message reaches it. */
  private static Object invoke(String procedure, Object... nameValues) throws Exception {
    return WebHarness.during(web.session, "enterpriseMgr", () -> invokeNow(procedure, nameValues));
  }

  /**
   * nameValues alternates parameter names and values, so an odd length throws at nameValues[i +
   * 1]. The reply is read under the first name given, so that name must be the returned bean's.
   * For example, invoke("getUser", "userContactBean", query) sends {userContactBean: query} and
   * reads the answer under userContactBean.
   */
  private static Object invokeNow(String procedure, Object... nameValues) throws Exception {
    ReflectiveBizletInvoker invoker = new ReflectiveBizletInvoker();
    invoker.init((Bizlet) OMWrapper.getObject(UserBizlet.class));
    invoker.init(new DummyBizletSession(User.getCurrentUser()));
    HashtableParameterAccessor params = new HashtableParameterAccessor();
    for (int i = 0; i < nameValues.length; i += 2) {
      params.add((String) nameValues[i], nameValues[i + 1]);
    }
    // the reply holds the returned bean under the name of its type (userContactBean ...)
    return invoker.invoke(procedure, params).getObject(Object.class, (String) nameValues[0]);
  }

  /**
   * Roles are passed through unchanged; a null value is what makes updateUser refuse the first
   * save in the test.
   */
  private static UserContactBean newUser(String login, String roles) throws Exception {
    UserContactBean user = new UserContactBean();
    user.setPartnerKey(partnerKey);
    user.setUserLogin(login);
    user.setPlainTextUserAuthenticatorTransient("Secret-123");
    user.setFirstName("Bo");
    user.setLastName("Bizlet");
    user.setEmailAddress(login + "@127.0.0.1");
    user.setUserType("DirectUser");
    user.setRoles(roles);
    return user;
  }

  @Test
  public void userIsCreatedReadUpdatedAndDeleted() throws Exception {
    // The same login is used for the refused save, the real save, the lookup and both login
    // attempts.
    String login = "prfb" + ProfileMgrWeb.RUN.toLowerCase();
    try {
      invoke("updateUser", "userContactBean", newUser(login, null));
      fail("saved without roles");
    } catch (ICCException e) {
      assertEquals("The list of roles is corrupt.", e.getMessage());
    }
    invoke("updateUser", "userContactBean", newUser(login, "Partner.User"));

    UserContactBean query = new UserContactBean();
    query.setUserLogin(login);
    // The query bean carries only the login; getUser returns the full user, including the key that
    // the update and delete use.
    UserContactBean read = (UserContactBean) invoke("getUser", "userContactBean", query);
    Long userKey = read.getUserKey();
    assertNotNull(userKey);
    assertEquals("Bizlet", read.getLastName());

    read.setLastName("Bizlet-Two");
    // The bean that was read, key included, is sent back so the update changes that user. The
    // result is then checked through the user manager rather than the bizlet.
    invoke("updateUser", "userContactBean", read);
    IUserMgrAPI userMgr = (IUserMgrAPI) OMWrapper.getObject(IUserMgrAPI.class);
    assertEquals("Bizlet-Two", userMgr.getUserContactHelper(userKey, false).getDataBean().getLastName());
    // A login with a fresh session map must succeed with the password set through the transient
    // plain-text field; a failed login throws IllegalStateException, as the last block expects.
    WebHarness.login(new java.util.HashMap<String, Object>(), "enterpriseMgr", login, "Secret-123");

    WebHarness.during(web.session, "enterpriseMgr", () -> {
      userMgr.deleteUser(userKey);
      return null;
    });
    try {
      // After deletion, reading the user by key must throw ICCException.
      userMgr.getUserContactHelper(userKey, false);
      fail("deleted user still read");
    } catch (ICCException expected) {
    }
    try {
      WebHarness.login(new java.util.HashMap<String, Object>(), "enterpriseMgr", login, "Secret-123");
      fail("deleted user logged in");
    } catch (IllegalStateException expected) {
    }
  }

  @Test
  public void unknownSynchronizationActionIsRefused() throws Exception {
    UserSyncBean sync = new UserSyncBean();
    sync.setSyncAction("Merge");
    try {
      // An unknown action is refused, and the message names it in brackets.
      invoke("synchronizeUser", "userSyncBean", sync);
      fail();
    } catch (ICCException e) {
      assertTrue(e.getMessage(), e.getMessage().contains("[Merge]"));
    }
    sync.setSyncAction("Delete");
    // Delete is accepted, and the bean read back under userSyncBean equals the one sent.
    assertEquals(sync, invoke("synchronizeUser", "userSyncBean", sync));
  }
}
