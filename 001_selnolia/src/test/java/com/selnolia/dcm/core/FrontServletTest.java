package com.selnolia.dcm.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.junit.BeforeClass;

import com.selnolia.test.WebHarness;
import com.selnolia.test.WebHarness.Call;
import org.junit.Test;

/**
 * The web program's front servlet over the program's own catalog (src/main/webapp):
 * /&lt;app&gt;/&lt;facade&gt;?cmd=&lt;MessageType&gt; through the controller to its JSP.
 */
public class FrontServletTest {

  @BeforeClass
  public static void start() throws Exception {
    WebHarness.start();
  }

  @Test
  public void logMessageIsServedWithItsJSP() throws Exception {
    Call c = WebHarness.get(new HashMap<>(), "enterpriseMgr", "cmd", "LogMessage", "message", "hello");
    assertEquals(200, c.status);
    assertEquals("/jsp/common/LogMessage.jsp", c.forwardedTo);
    assertEquals("/jsp/common/LogMessage.jsp", c.attrs.get("core.jsp"));
    assertTrue("the session data of the domain is kept", c.session.containsKey("selnoliaSessionData"));
    assertNull(SelnoliaRequest.getCurrentRequest());

    // No cmd: the default message type.
    assertEquals("/jsp/common/LogMessage.jsp", WebHarness.get(new HashMap<>(), "direct").forwardedTo);
  }

  @Test
  public void unknownMessageTypeIsNotFound() throws Exception {
    Call c = WebHarness.get(new HashMap<>(), "enterpriseMgr", "cmd", "NoSuchMessage");
    assertEquals(HttpServletResponse.SC_NOT_FOUND, c.status);
    assertNull(c.forwardedTo);
  }

  @Test
  public void requestNeedingLoginGoesToLogin() throws Exception {
    Call c = WebHarness.get(new HashMap<>(), "partnerMkt", "cmd", "WorkspaceDataDisplay", "_Tab", "Leads");
    assertEquals("/partnerMkt/dispatch?cmd=Login&LoginData-_Tab=Leads&LoginData-entryPoint=partnerMkt"
        + "&LoginData-messageType=WorkspaceDataDisplay", c.redirect);
    assertNull(c.forwardedTo);
  }

  @Test
  public void logoutEndsTheSessionAndGoesToTheDefaultPage() throws Exception {
    Map<String, Object> session = new HashMap<>();
    WebHarness.get(session, "direct", "cmd", "LogMessage");
    Call c = WebHarness.get(session, "direct", "cmd", "Logout");
    assertTrue(c.invalidated);
    assertEquals("/enterpriseMgr/dispatch?cmd=LogMessage", c.redirect);
  }
}
