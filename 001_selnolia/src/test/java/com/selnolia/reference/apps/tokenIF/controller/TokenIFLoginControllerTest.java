package com.selnolia.reference.apps.tokenIF.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.selnolia.dcm.core.ControllerException;
import com.selnolia.test.WebHarness;
import com.selnolia.test.WebHarness.Call;
import com.sun.net.httpserver.HttpServer;

/**
 * TokenIFLogin: a user logs in with a token that the token authority (here a stand-in on
 * 127.0.0.1 that knows the token "tok-ok") confirms; token login enabled by a preference store
 * that includes the program's own.
 */
public class TokenIFLoginControllerTest {

  private HttpServer authority;
  private String store;

  @Before
  public void enableTokenLogin() throws Exception {
    WebHarness.start();
    authority = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    authority.createContext("/tokenAuthority", exchange -> {
      InputStream in = exchange.getRequestBody();
      String post = new String(in.readAllBytes(), StandardCharsets.UTF_8);
      byte[] answer = ("<YantraAuthentication Authenticated=\"" + post.contains("Token=\"tok-ok\"") + "\"/>")
          .getBytes(StandardCharsets.UTF_8);
      exchange.sendResponseHeaders(200, answer.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(answer);
      }
    });
    authority.start();
    store = System.getProperty("selnolia.preferences.store");
    WebHarness.usePreferences("<com><selnolia><reference><apps><tokenIF><enable>true</enable><url>http://127.0.0.1:"
        + authority.getAddress().getPort() + "/tokenAuthority</url></tokenIF></apps></reference></selnolia></com>");
  }

  @After
  public void restore() {
    WebHarness.setPreferencesStore(store);
    authority.stop(0);
  }

  @Test
  public void tokenConfirmedByTheAuthorityLogsIn() throws Exception {
    Map<String, Object> session = new HashMap<>();
    Call c = WebHarness.get(session, "tokenIF", "cmd", "TokenIFLogin", "userId", "admin", "token", "tok-ok",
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
      WebHarness.get(new HashMap<>(), "tokenIF", "cmd", "TokenIFLogin", "userId", "admin", "token", "tok-bad");
      fail("refused token logged in");
    } catch (ControllerException e) {
      assertTrue(e.getMessage().contains("TokenIFLogin"));
    }
  }
}
