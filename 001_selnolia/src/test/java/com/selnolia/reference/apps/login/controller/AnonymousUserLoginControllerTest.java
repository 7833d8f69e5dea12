/*
 * Drives the anonymous login and the cart decision page through the web harness. One session map
 * is shared across calls, so a login made in one request still holds for the next. Each test
 * asserts on the redirect or forward a request produces, and one also checks the cookies the
 * response sets.
 */
package com.selnolia.reference.apps.login.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.Cookie;

import org.junit.Test;

import com.selnolia.api.apps.appUtils.ICookieManager;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.test.WebHarness;
import com.selnolia.test.WebHarness.Call;

/**
 * AnonymousUserLogin: the shopper of the default storefront is logged in as its anonymous user
 * (seed user AnonymousUser of partner 97) and reaches the shopper pages; CartDecision, after it,
 * follows only local URLs.
 */
public class AnonymousUserLoginControllerTest {

  @Test
  public void anonymousLoginReachesTheShopperPages() throws Exception {
    Map<String, Object> session = new HashMap<>();
    // CartDecision needs a user: an unknown one goes to the login first
    assertTrue(WebHarness.get(session, "adirect", "cmd", "CartDecision").redirect.contains("cmd=Login"));

    // Once the anonymous login is done, it passes the messageType on as the next command:
    // CartDecision goes in and cmd=CartDecision comes out.
    Call c = WebHarness.get(session, "adirect", "cmd", "AnonymousUserLogin", "LoginData-messageType", "CartDecision");
    assertEquals("/adirect/dispatch?cmd=CartDecision&LoginData-messageType=CartDecision", c.redirect);
    // With operation 1, CartDecision follows the messageType it is given, here LogMessage, so the
    // redirect does not return to the cart page.
    c = WebHarness.get(session, "adirect", "cmd", "CartDecision", "operation", "1", "LoginData-messageType", "LogMessage");
    assertEquals("/adirect/dispatch?cmd=LogMessage&LoginData-messageType=LogMessage", c.redirect);
  }

  @Test
  public void aCartCookieThatIsNoKeyIsDeletedAndTheLoginGoesOn() throws Exception {
    Map<String, Object> session = new HashMap<>();
    // The cart cookie's name is read inside the program's context, because the cookie manager is
    // resolved there.
    String cartCookie = WebHarness.during(session, "adirect",
        () -> ((ICookieManager) OMWrapper.getObject(ICookieManager.class)).getCookieName(10));
    // A fresh session map means the login starts with no user. The only input is a cart cookie
    // whose value x is not a key.
    Call c = new Call(new HashMap<>());
    c.cookiesIn.add(new Cookie(cartCookie, "x"));
    c = WebHarness.send(c, "adirect", "cmd", "AnonymousUserLogin", "LoginData-messageType", "CartDecision");
    assertEquals("/adirect/dispatch?cmd=CartDecision&LoginData-messageType=CartDecision", c.redirect);
    assertEquals(1, c.cookiesOut.size());
    assertEquals(cartCookie, c.cookiesOut.get(0).getName());
    // A max age of zero is how a servlet cookie is deleted. The bad cookie is dropped while the
    // redirect still goes to CartDecision.
    assertEquals(0, c.cookiesOut.get(0).getMaxAge());
  }

  @Test
  public void cartDecisionFollowsLocalUrlsOnly() throws Exception {
    Map<String, Object> session = new HashMap<>();
    WebHarness.get(session, "adirect", "cmd", "AnonymousUserLogin");
    Call c = WebHarness.get(session, "adirect", "cmd", "CartDecision", "operation", "1", "url", "/adirect/dispatch?cmd=LogMessage");
    assertEquals("/adirect/dispatch?cmd=LogMessage", c.redirect);
    // A leading space, then a backslash after the slash, make this URL not local. There is no
    // redirect, and the page itself is forwarded to instead.
    c = WebHarness.get(session, "adirect", "cmd", "CartDecision", "operation", "1", "url", " /\\127.0.0.1/x");
    assertNull(c.redirect);
    assertEquals("/jsp/login/CartDecision.jsp", c.forwardedTo);
  }
}
