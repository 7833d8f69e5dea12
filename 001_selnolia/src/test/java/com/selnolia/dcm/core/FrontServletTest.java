/*
 * Sends requests through WebHarness to the front servlet and checks how each one ends: the JSP
 * forwarded to, a redirect, a status, or the body written. A fresh session map is passed for each
 * request, except where a login or an earlier request must carry over in the same map. The upload
 * test records the upload directory's listing first and deletes only the files that appear during
 * the call.
 */
package com.selnolia.dcm.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.junit.BeforeClass;

import com.selnolia.test.WebHarness;
import com.selnolia.test.WebHarness.Call;
import org.junit.Test;

/**
 * The web program's front servlet over the program's own catalog (src/main/webapp):
 * /&lt;app&gt;/&lt;facade&gt;?cmd=&lt;MessageType&gt; through the controller to its JSP; a file upload.
 */
public class FrontServletTest {

  @BeforeClass
  public static void start() throws Exception {
    // Starts the web program once for the class, before any request is sent.
    WebHarness.start();
  }

  @Test
  public void logMessageIsServedWithItsJSP() throws Exception {
    // A fresh map means a session with no login.
    Call c = WebHarness.get(new HashMap<>(), "enterpriseMgr", "cmd", "LogMessage", "message", "hello");
    assertEquals(200, c.status);
    assertEquals("/jsp/common/LogMessage.jsp", c.forwardedTo);
    // The JSP is both forwarded to and set as the core.jsp request attribute.
    assertEquals("/jsp/common/LogMessage.jsp", c.attrs.get("core.jsp"));
    assertTrue("the session data of the domain is kept", c.session.containsKey("selnoliaSessionData"));
    // The current-request holder is cleared once the call ends, so the thread carries no request
    // state into its next use.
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
    // Without a login, the redirect carries the original parameters prefixed with LoginData-, plus
    // entryPoint and messageType. The login can then lead to the page first asked for.
    Call c = WebHarness.get(new HashMap<>(), "partnerMkt", "cmd", "WorkspaceDataDisplay", "_Tab", "Leads");
    assertEquals("/partnerMkt/dispatch?cmd=Login&LoginData-_Tab=Leads&LoginData-entryPoint=partnerMkt"
        + "&LoginData-messageType=WorkspaceDataDisplay", c.redirect);
    assertNull(c.forwardedTo);
  }

  @Test
  public void fileOfAMultipartPostIsTheControllersUpload() throws Exception {
    Map<String, Object> session = new HashMap<>();
    WebHarness.login(session, "enterpriseMgr", "admin", "admin123");
    // Names present before the post, used afterwards to delete only new files.
    List<String> before = Arrays.asList(FileUploadCache.getUploadDir().list());
    try {
      // an offline client's synchronization message, read by Synchronize from its UploadedFileID
      Call c = WebHarness.postFile(session, "enterpriseMgr", "file", "synchro.xml",
          "<timecheck clientid=\"7\"/>".getBytes(StandardCharsets.UTF_8), "cmd", "Synchronize", "content-type", "synchro/xml");
      // The reply is written directly, not through a JSP. UserKey 1 in the answer is checked
      // against the administrator's key.
      String answer = c.written.toString();
      assertTrue(answer, answer.startsWith("<servertime ") && answer.contains("UserKey=\"1\""));
    } finally {
      // Runs even when the assertions fail, so each run leaves the upload directory as it found
      // it.
      for (File f : FileUploadCache.getUploadDir().listFiles()) {
        if (!before.contains(f.getName())) {
          f.delete();
        }
      }
    }
  }

  @Test
  public void logoutEndsTheSessionAndGoesToTheDefaultPage() throws Exception {
    Map<String, Object> session = new HashMap<>();
    // A first request gives the session some content before Logout invalidates it.
    WebHarness.get(session, "direct", "cmd", "LogMessage");
    Call c = WebHarness.get(session, "direct", "cmd", "Logout");
    assertTrue(c.invalidated);
    // After Logout the user is sent to LogMessage under enterpriseMgr, even though the session
    // came in through direct.
    assertEquals("/enterpriseMgr/dispatch?cmd=LogMessage", c.redirect);
  }
}
