package com.selnolia.reference.apps.tokenIF.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.selnolia.api.preferences.Preferences;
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
  private File testStore;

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
    testStore = File.createTempFile("tokenIF", ".xml");
    Files.writeString(testStore.toPath(), "<Preferences includeFile=\"" + new File(store).getAbsolutePath() + "\">"
        + "<com><selnolia><reference><apps><tokenIF><enable>true</enable><url>http://127.0.0.1:"
        + authority.getAddress().getPort() + "/tokenAuthority</url></tokenIF></apps></reference></selnolia></com></Preferences>");
    System.setProperty("selnolia.preferences.store", testStore.getPath());
    Preferences.reloadPreferences();
  }

  @After
  public void restore() {
    System.setProperty("selnolia.preferences.store", store);
    Preferences.reloadPreferences();
    authority.stop(0);
    testStore.delete();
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
