package com.selnolia.dcm.authentication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.junit.Test;

import com.selnolia.reference.authentication.MultiTenantNamespaceException;
import com.selnolia.reference.authentication.TestUsers;
import com.selnolia.test.WebHarness;
import com.selnolia.test.WebHarness.Call;

/**
 * Login (LoginController) with a password through the front servlet, the password policies of a
 * login (WEB-INF/properties/PasswordPolicies.xml), the roles of the logged-in user and Logout.
 */
public class LoginControllerTest {

  @Test
  public void loginWithPasswordLeadsToThePageAskedFor() throws Exception {
    Map<String, Object> session = new HashMap<>();
    Call c = WebHarness.post(session, "enterpriseMgr", "cmd", "Login", "validate", "true", "login", "admin",
        "passwd", "wrong", "LoginData-messageType", "SysPropertyDetail");
    assertEquals("/jsp/login/Login.jsp", c.forwardedTo);
    assertTrue(WebHarness.get(session, "enterpriseMgr", "cmd", "SysPropertyDetail").redirect.contains("cmd=Login"));

    c = WebHarness.post(session, "enterpriseMgr", "cmd", "Login", "validate", "true", "login", "admin",
        "passwd", "admin123", "LoginData-messageType", "SysPropertyDetail");
    assertEquals("/enterpriseMgr/dispatch?cmd=SysPropertyDetail&LoginData-messageType=SysPropertyDetail", c.redirect);
    assertEquals("/jsp/systemAdmin/SysPropertyDetail.jsp", WebHarness.get(session, "enterpriseMgr", "cmd", "SysPropertyDetail").forwardedTo);

    // Logout ends the session: the page needs a login again.
    assertTrue(WebHarness.get(session, "enterpriseMgr", "cmd", "Logout").invalidated);
    assertTrue(WebHarness.get(session, "enterpriseMgr", "cmd", "SysPropertyDetail").redirect.contains("cmd=Login"));
  }

  @Test
  public void userOfTheCodeLogsInWithItsRolesOnly() throws Exception {
    String login = TestUsers.login("lgn");
    TestUsers.create(login, "secret12", "Enterprise.User", "blue");
    Map<String, Object> session = new HashMap<>();
    WebHarness.login(session, "enterpriseMgr", login, "secret12");
    // known, but without the role of the page (an unknown user would be sent to the login)
    Call c = WebHarness.get(session, "enterpriseMgr", "cmd", "SysPropertyDetail");
    assertEquals(HttpServletResponse.SC_FORBIDDEN, c.status);
    assertNull(c.forwardedTo);
  }

  @Test
  public void incorrectLoginsLockTheAccount() throws Exception {
    String login = TestUsers.login("lck");
    TestUsers.create(login, "secret12", "Enterprise.User", "blue");
    Map<String, Object> session = new HashMap<>();
    for (int i = 0; i < 5; i++) {
      WebHarness.post(session, "enterpriseMgr", "cmd", "Login", "validate", "true", "login", login, "passwd", "wrong" + i);
    }
    Call c = WebHarness.post(session, "enterpriseMgr", "cmd", "Login", "validate", "true", "login", login, "passwd", "secret12");
    assertEquals("/jsp/login/Login.jsp", c.forwardedTo);
    assertNull(c.redirect);
    assertTrue(((String) c.attrs.get("loginMessage")).startsWith("Too many incorrect login attempts"));
  }

  @Test
  public void loginSharedByTwoUsersOfANamespaceIsRefused() throws Exception {
    String login = TestUsers.login("dup");
    TestUsers.create(login, "secret12", "Enterprise.User", "blue");
    TestUsers.create(login, "secret12", "Enterprise.User", "blue");
    Map<String, Object> session = new HashMap<>();
    try {
      WebHarness.post(session, "enterpriseMgr", "cmd", "Login", "validate", "true", "login", login, "passwd", "secret12");
    } catch (MultiTenantNamespaceException e) {
      // refused: the login names no single user
    }
    // not logged in: the page needs a login (a logged-in user without the role would be refused)
    String redirect = WebHarness.get(session, "enterpriseMgr", "cmd", "SysPropertyDetail").redirect;
    assertTrue(redirect, redirect != null && redirect.contains("cmd=Login"));
  }
}
