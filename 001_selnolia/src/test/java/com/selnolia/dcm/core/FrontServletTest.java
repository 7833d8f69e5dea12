package com.selnolia.dcm.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The web program's front servlet over the program's own catalog (src/main/webapp):
 * /&lt;app&gt;/&lt;facade&gt;?cmd=&lt;MessageType&gt; through the controller to its JSP.
 */
public class FrontServletTest {

  private static Listener servlet;

  /** What one request did. */
  static class Call {
    final Map<String, String[]> params = new HashMap<>();
    final Map<String, Object> attrs = new HashMap<>();
    final Map<String, Object> session;
    String forwardedTo;
    String redirect;
    int status = 200;
    boolean invalidated;

    Call(Map<String, Object> session) {
      this.session = session;
    }
  }

  static Object none(Class<?> t) {
    if (t == boolean.class) {
      return Boolean.FALSE;
    }
    return t == int.class ? (Object) 0 : t == long.class ? (Object) 0L : null;
  }

  @SuppressWarnings("unchecked")
  static <T> T proxy(Class<T> type, java.lang.reflect.InvocationHandler h) {
    return (T) Proxy.newProxyInstance(FrontServletTest.class.getClassLoader(), new Class[] {type}, h);
  }

  @BeforeClass
  public static void start() throws Exception {
    Map<String, String> init = new HashMap<>();
    init.put("initFile", "WEB-INF/properties/init.xml");
    init.put("defaultMessageType", "LogMessage");
    init.put("loginMessageType", "Login");
    ServletContext ctx = proxy(ServletContext.class, (p, m, a) -> m.getName().equals("getContextPath") ? "" : none(m.getReturnType()));
    servlet = new Listener();
    servlet.init(proxy(ServletConfig.class, (p, m, a) -> switch (m.getName()) {
      case "getInitParameter" -> init.get((String) a[0]);
      case "getServletContext" -> ctx;
      default -> none(m.getReturnType());
    }));
  }

  /** GET /app/facade with the parameters (name, value, ...). */
  static Call get(Map<String, Object> sessionAttrs, String app, String... nameValues) throws Exception {
    Call c = new Call(sessionAttrs);
    for (int i = 0; i < nameValues.length; i += 2) {
      c.params.put(nameValues[i], new String[] {nameValues[i + 1]});
    }
    HttpSession session = proxy(HttpSession.class, (p, m, a) -> switch (m.getName()) {
      case "getAttribute" -> c.session.get((String) a[0]);
      case "setAttribute" -> c.session.put((String) a[0], a[1]);
      case "getId" -> "s1";
      case "getMaxInactiveInterval" -> 1800;
      case "invalidate" -> c.invalidated = true;
      default -> none(m.getReturnType());
    });
    HttpServletRequest req = proxy(HttpServletRequest.class, (p, m, a) -> switch (m.getName()) {
      case "getParameter" -> c.params.containsKey((String) a[0]) ? c.params.get((String) a[0])[0] : null;
      case "getParameterValues" -> c.params.get((String) a[0]);
      case "getParameterNames" -> Collections.enumeration(c.params.keySet());
      case "getAttribute" -> c.attrs.get((String) a[0]);
      case "setAttribute" -> c.attrs.put((String) a[0], a[1]);
      case "getServletPath" -> "/" + app;
      case "getPathInfo" -> "/dispatch";
      case "getRequestURI" -> "/" + app + "/dispatch";
      case "getContextPath" -> "";
      case "getSession" -> session;
      case "getRequestDispatcher" -> proxy(RequestDispatcher.class, (q, n, b) -> c.forwardedTo = (String) a[0]);
      default -> none(m.getReturnType());
    });
    HttpServletResponse res = proxy(HttpServletResponse.class, (p, m, a) -> switch (m.getName()) {
      case "sendRedirect" -> c.redirect = (String) a[0];
      case "sendError", "setStatus" -> c.status = (Integer) a[0];
      case "encodeRedirectURL", "encodeURL" -> a[0];
      default -> none(m.getReturnType());
    });
    servlet.service(req, res);
    return c;
  }

  @Test
  public void logMessageIsServedWithItsJSP() throws Exception {
    Call c = get(new HashMap<>(), "enterpriseMgr", "cmd", "LogMessage", "message", "hello");
    assertEquals(200, c.status);
    assertEquals("/jsp/common/LogMessage.jsp", c.forwardedTo);
    assertEquals("/jsp/common/LogMessage.jsp", c.attrs.get("core.jsp"));
    assertTrue("the session data of the domain is kept", c.session.containsKey("selnoliaSessionData"));
    assertNull(SelnoliaRequest.getCurrentRequest());

    // No cmd: the default message type.
    assertEquals("/jsp/common/LogMessage.jsp", get(new HashMap<>(), "direct").forwardedTo);
  }

  @Test
  public void unknownMessageTypeIsNotFound() throws Exception {
    Call c = get(new HashMap<>(), "enterpriseMgr", "cmd", "NoSuchMessage");
    assertEquals(HttpServletResponse.SC_NOT_FOUND, c.status);
    assertNull(c.forwardedTo);
  }

  @Test
  public void requestNeedingLoginGoesToLogin() throws Exception {
    Call c = get(new HashMap<>(), "partnerMkt", "cmd", "WorkspaceDataDisplay", "_Tab", "Leads");
    assertEquals("/partnerMkt/dispatch?cmd=Login&LoginData-_Tab=Leads&LoginData-entryPoint=partnerMkt"
        + "&LoginData-messageType=WorkspaceDataDisplay", c.redirect);
    assertNull(c.forwardedTo);
  }

  @Test
  public void logoutEndsTheSessionAndGoesToTheDefaultPage() throws Exception {
    Map<String, Object> session = new HashMap<>();
    get(session, "direct", "cmd", "LogMessage");
    Call c = get(session, "direct", "cmd", "Logout");
    assertTrue(c.invalidated);
    assertEquals("/enterpriseMgr/dispatch?cmd=LogMessage", c.redirect);
  }
}
