/*
 * Logs in to the storefront application twice through the web harness, once with a password and
 * once as the anonymous user. Each login must redirect to the dispatch of the command named by
 * LoginData-messageType, and the next GET of that command must forward to its JSP.
 */
package com.selnolia.reference.apps.hosting.authentication.controller;

import static org.junit.Assert.assertEquals;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import com.selnolia.test.WebHarness;
import com.selnolia.test.WebHarness.Call;

/**
 * The logins of the storefront application (storefrontd): StorefrontLogin with a password and
 * StorefrontAnonUserLogin as the storefront's anonymous user.
 */
public class StorefrontLoginControllerTest {

  @Test
  public void storefrontLogins() throws Exception {
    Map<String, Object> session = new HashMap<>();
    // The messageType value comes back twice in the asserted redirect, as the cmd and as a
    // parameter.
    Call c = WebHarness.post(session, "storefrontd", "cmd", "StorefrontLogin", "validate", "true", "login", "admin",
        "passwd", "admin123", "LoginData-messageType", "CartDecision");
    assertEquals("/storefrontd/dispatch?cmd=CartDecision&LoginData-messageType=CartDecision", c.redirect);
    assertEquals("/jsp/login/CartDecision.jsp", WebHarness.get(session, "storefrontd", "cmd", "CartDecision").forwardedTo);

    // A separate, empty session map, so the anonymous login starts without the session the
    // password login left.
    Map<String, Object> anonymous = new HashMap<>();
    c = WebHarness.get(anonymous, "storefrontd", "cmd", "StorefrontAnonUserLogin", "LoginData-messageType", "CartDecision");
    assertEquals("/storefrontd/dispatch?cmd=CartDecision&LoginData-messageType=CartDecision", c.redirect);
    assertEquals("/jsp/login/CartDecision.jsp", WebHarness.get(anonymous, "storefrontd", "cmd", "CartDecision").forwardedTo);
  }
}
