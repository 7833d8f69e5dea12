package com.selnolia.test;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import com.selnolia.dcm.core.Listener;

/**
 * Drives the web program's front servlet (started with the program's own web.xml parameters, init
 * file, catalog and the tests' database) with requests made in memory: /&lt;app&gt;/dispatch?cmd=...
 * A JSP is not rendered: the forward or include is recorded with the request attributes.
 */
public class WebHarness {

  private static Listener servlet;

  /** What one request did. */
  public static class Call {
    public final Map<String, String[]> params = new HashMap<>();
    public final Map<String, Object> attrs = new HashMap<>();
    public final Map<String, Object> session;
    public final List<Cookie> cookiesIn = new ArrayList<>();
    public final List<Cookie> cookiesOut = new ArrayList<>();
    public String method = "GET";
    public String forwardedTo;
    public String includedTo;
    public String redirect;
    public int status = 200;
    public boolean invalidated;
    public final StringWriter written = new StringWriter();
    public final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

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
  public static <T> T proxy(Class<T> type, InvocationHandler h) {
    return (T) Proxy.newProxyInstance(WebHarness.class.getClassLoader(), new Class[] {type}, h);
  }

  /** Starts the front servlet once per test JVM, as web.xml does (LogMessage is the landing page). */
  public static synchronized void start() throws Exception {
    if (servlet != null) {
      return;
    }
    Map<String, String> init = new HashMap<>();
    init.put("initFile", "WEB-INF/properties/init.xml");
    init.put("defaultMessageType", "LogMessage");
    init.put("loginMessageType", "Login");
    ServletContext ctx = proxy(ServletContext.class, (p, m, a) -> m.getName().equals("getContextPath") ? "" : none(m.getReturnType()));
    Listener l = new Listener();
    l.init(proxy(ServletConfig.class, (p, m, a) -> switch (m.getName()) {
      case "getInitParameter" -> init.get((String) a[0]);
      case "getServletContext" -> ctx;
      default -> none(m.getReturnType());
    }));
    servlet = l;
  }

  /** GET /app/dispatch with the parameters (name, value, ...), in the session given by its attributes. */
  public static Call get(Map<String, Object> sessionAttrs, String app, String... nameValues) throws Exception {
    return send(new Call(sessionAttrs), app, nameValues);
  }

  /** POST /app/dispatch with the parameters (name, value, ...). */
  public static Call post(Map<String, Object> sessionAttrs, String app, String... nameValues) throws Exception {
    Call c = new Call(sessionAttrs);
    c.method = "POST";
    return send(c, app, nameValues);
  }

  /** Sends a prepared call (cookies, repeated parameters ...). */
  public static Call send(Call c, String app, String... nameValues) throws Exception {
    start();
    for (int i = 0; i < nameValues.length; i += 2) {
      String[] old = c.params.get(nameValues[i]);
      String[] now = old == null ? new String[1] : java.util.Arrays.copyOf(old, old.length + 1);
      now[now.length - 1] = nameValues[i + 1];
      c.params.put(nameValues[i], now);
    }
    HttpSession session = proxy(HttpSession.class, (p, m, a) -> switch (m.getName()) {
      case "getAttribute" -> c.session.get((String) a[0]);
      case "setAttribute" -> c.session.put((String) a[0], a[1]);
      case "removeAttribute" -> c.session.remove((String) a[0]);
      case "getAttributeNames" -> Collections.enumeration(new ArrayList<>(c.session.keySet()));
      case "getId" -> "s" + System.identityHashCode(c.session);
      case "getMaxInactiveInterval" -> 1800;
      case "isNew" -> c.session.isEmpty();
      case "invalidate" -> c.invalidated = true;
      default -> none(m.getReturnType());
    });
    HttpServletRequest req = proxy(HttpServletRequest.class, (p, m, a) -> switch (m.getName()) {
      case "getParameter" -> c.params.containsKey((String) a[0]) ? c.params.get((String) a[0])[0] : null;
      case "getParameterValues" -> c.params.get((String) a[0]);
      case "getParameterNames" -> Collections.enumeration(c.params.keySet());
      case "getParameterMap" -> c.params;
      case "getAttribute" -> c.attrs.get((String) a[0]);
      case "setAttribute" -> c.attrs.put((String) a[0], a[1]);
      case "removeAttribute" -> c.attrs.remove((String) a[0]);
      case "getAttributeNames" -> Collections.enumeration(new ArrayList<>(c.attrs.keySet()));
      case "getMethod" -> c.method;
      case "getCookies" -> c.cookiesIn.isEmpty() ? null : c.cookiesIn.toArray(new Cookie[0]);
      case "getServletPath" -> "/" + app;
      case "getPathInfo" -> "/dispatch";
      case "getRequestURI" -> "/" + app + "/dispatch";
      case "getRequestURL" -> new StringBuffer("http://127.0.0.1:8080/" + app + "/dispatch");
      case "getContextPath" -> "";
      case "getScheme" -> "http";
      case "getServerName", "getRemoteAddr", "getRemoteHost", "getLocalAddr" -> "127.0.0.1";
      case "getServerPort", "getLocalPort" -> 8080;
      case "getLocale" -> Locale.US;
      case "getLocales" -> Collections.enumeration(Collections.singletonList(Locale.US));
      case "getCharacterEncoding" -> "UTF-8";
      case "getHeaderNames" -> Collections.emptyEnumeration();
      case "getSession" -> session;
      case "getRequestDispatcher" -> proxy(RequestDispatcher.class, (q, n, b) -> {
        if (n.getName().equals("include")) {
          c.includedTo = (String) a[0];
        } else {
          c.forwardedTo = (String) a[0];
        }
        return null;
      });
      default -> none(m.getReturnType());
    });
    PrintWriter writer = new PrintWriter(c.written, true);
    ServletOutputStream out = new ServletOutputStream() {
      public void write(int b) {
        c.bytes.write(b);
      }
    };
    HttpServletResponse res = proxy(HttpServletResponse.class, (p, m, a) -> switch (m.getName()) {
      case "sendRedirect" -> c.redirect = (String) a[0];
      case "sendError", "setStatus" -> c.status = (Integer) a[0];
      case "encodeRedirectURL", "encodeURL", "encodeRedirectUrl", "encodeUrl" -> a[0];
      case "addCookie" -> c.cookiesOut.add((Cookie) a[0]);
      case "getWriter" -> writer;
      case "getOutputStream" -> out;
      case "getCharacterEncoding" -> "UTF-8";
      default -> none(m.getReturnType());
    });
    servlet.service(req, res);
    return c;
  }
}
