/*
 * Runs the tokenIF app's TokenIFLogin command against a TokenAuthority that each test starts. The
 * setup points the tokenIF URL preference at the authority's port, and the teardown puts back the
 * preferences store property and stops the authority. One test logs in with a token issued to the
 * same user and follows the redirect. The other sends a token issued to a different user and
 * expects a ControllerException.
 */
package com.selnolia.reference.apps.tokenIF.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.selnolia.dcm.core.ControllerException;
import com.selnolia.test.WebHarness;
import com.selnolia.test.WebHarness.Call;

import tokenauthority.TokenAuthority;

/**
 * TokenIFLogin: a user logs in with a token that the token authority (the stand-in of stubs/ on
 * 127.0.0.1, the URL preference pointed at its port) issued to the user.
 */
public class TokenIFLoginControllerTest {

  private TokenAuthority authority;
  private String store;

  @Before
  public void startAuthority() throws Exception {
    WebHarness.start();
    // The port the authority actually took is read back with getPort() when the preference URL is
    // built.
    authority = new TokenAuthority(0);
    // The selnolia.preferences.store property is saved before usePreferences replaces the
    // preferences, and restore() puts it back.
    store = System.getProperty("selnolia.preferences.store");
    WebHarness.usePreferences("<com><selnolia><reference><apps><tokenIF><url>http://127.0.0.1:"
        + authority.getPort() + "/tokenAuthority</url></tokenIF></apps></reference></selnolia></com>");
  }

  @After
  public void restore() {
    WebHarness.setPreferencesStore(store);
    authority.stop();
  }

  @Test
  public void tokenConfirmedByTheAuthorityLogsIn() throws Exception {
    Map<String, Object> session = new HashMap<>();
    // LoginData-messageType becomes both the redirect's cmd and its messageType. The TokenIF
    // cookie is set, and the same session can then open SysPropertyDetail.
    Call c = WebHarness.get(session, "tokenIF", "cmd", "TokenIFLogin", "userId", "admin", "token", authority.issue("admin"),
        "LoginData-messageType", "SysPropertyDetail");
    assertEquals("/tokenIF/dispatch?cmd=SysPropertyDetail&messageType=SysPropertyDetail", c.redirect);
    assertEquals("TokenIF", c.cookiesOut.get(0).getName());
    assertEquals("/jsp/systemAdmin/SysPropertyDetail.jsp", WebHarness.get(session, "tokenIF", "cmd", "SysPropertyDetail").forwardedTo);

    // no user: the instruction page
    c = WebHarness.get(new HashMap<>(), "tokenIF", "cmd", "TokenIFLogin");
    assertEquals("/jsp/login/TokenIFLogin.jsp", c.forwardedTo);
    assertNull(c.redirect);
  }

  @Test
  public void tokenRefusedByTheAuthorityFails() throws Exception {
    try {
      // a token of another user
      WebHarness.get(new HashMap<>(), "tokenIF", "cmd", "TokenIFLogin", "userId", "admin", "token", authority.issue("other"));
      fail("refused token logged in");
    } catch (ControllerException e) {
      // The failure's message names the TokenIFLogin command.
      assertTrue(e.getMessage().contains("TokenIFLogin"));
    }
  }
}
