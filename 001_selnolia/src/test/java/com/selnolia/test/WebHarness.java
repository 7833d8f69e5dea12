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

  /**
   * Stand-ins of JSPs whose scriptlets do work the next request needs (by JSP path): run within the
   * request when the front servlet forwards or includes there, as the JSP would.
   */
  public static final Map<String, java.util.function.Consumer<Call>> PAGES = new java.util.concurrent.ConcurrentHashMap<>();

  /** What one request did. */
  public static class Call {
    public final Map<String, String[]> params = new HashMap<>();
    public final Map<String, Object> attrs = new HashMap<>();
    public final Map<String, Object> session;
    public final List<Cookie> cookiesIn = new ArrayList<>();
    public final List<Cookie> cookiesOut = new ArrayList<>();
    public String method = "GET";
    /** The path after the app ("/dispatch", "/<facade>"), the body and its content type (a POSTed message). */
    public String path = "/dispatch";
    public byte[] body = new byte[0];
    public String contentType;
    public final Map<String, String> headers = new HashMap<>();
    public String forwardedTo;
    public String includedTo;
    public String redirect;
    public int status = 200;
    public boolean invalidated;
    public final StringWriter written = new StringWriter();
    public final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

    public Call(Map<String, Object> session) {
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
    init.put("initStrategies", "com.selnolia.apps.configurator.offline.OfflineConfigInitStrategy");
    ServletContext ctx = proxy(ServletContext.class, (p, m, a) -> switch (m.getName()) {
      case "getContextPath" -> "";
      // As the container does: the path under the deployed folder (the webapp).
      case "getRealPath" -> new java.io.File(com.selnolia.api.resourceLocator.ResourceLocator.getDeployedDir(), (String) a[0]).getPath();
      default -> none(m.getReturnType());
    });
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

  /**
   * POSTs a form with a file as a browser does (multipart/form-data): the file of the field and the
   * parameters (name, value, ...).
   */
  public static Call postFile(Map<String, Object> sessionAttrs, String app, String field, String fileName, byte[] content,
      String... nameValues) throws Exception {
    String boundary = "----upload" + System.nanoTime();
    ByteArrayOutputStream body = new ByteArrayOutputStream();
    for (int i = 0; i < nameValues.length; i += 2) {
      body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + nameValues[i] + "\"\r\n\r\n" + nameValues[i + 1]
          + "\r\n").getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }
    body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + field + "\"; filename=\"" + fileName
        + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes(java.nio.charset.StandardCharsets.UTF_8));
    body.write(content);
    body.write(("\r\n--" + boundary + "--\r\n").getBytes(java.nio.charset.StandardCharsets.UTF_8));
    Call c = new Call(sessionAttrs);
    c.method = "POST";
    c.contentType = "multipart/form-data; boundary=" + boundary;
    c.body = body.toByteArray();
    return send(c, app);
  }

  /**
   * Logs the user in through the Login message type of the app (as the login form posts it), in
   * the session given by its attributes; later calls with the same map run as that user.
   * @throws IllegalStateException when the login is refused (the login page is shown again)
   */
  public static Call login(Map<String, Object> sessionAttrs, String app, String user, String password) throws Exception {
    Call c = post(sessionAttrs, app, "cmd", "Login", "validate", "true", "login", user, "passwd", password,
        "LoginData-messageType", "LogMessage");
    if (c.redirect == null) {
      throw new IllegalStateException("Login of " + user + " refused: " + c.attrs.get("loginMessage"));
    }
    return c;
  }

  /**
   * Logs the user in on this thread, outside any request (on the default storefront, as the
   * login manager of the web program does): calls made directly to the program's APIs then run as
   * that user, until the next request sent through this harness ends (the front servlet clears
   * the thread's credentials after each request).
   * @throws IllegalStateException when the login is refused
   */
  public static void actAs(String user, String password) throws Exception {
    start();
    String namespace = com.selnolia.dcm.hosting.StorefrontContext.getStorefrontContext().getDefaultStorefront()
        .getStorefrontKey().toString();
    com.selnolia.api.authentication.Credential credential =
        new com.selnolia.dcm.authentication.ServletLoginManager(null).login(new Object(), namespace, user, password);
    if (credential == null || credential.hasNotifications()) {
      throw new IllegalStateException("Login of " + user + " refused");
    }
    com.selnolia.api.authentication.ThreadCredentialCollectionFactory.getInstance().getCollection().add(credential);
  }

  /**
   * Runs a program's main in a JVM of its own on the tests' class path, in the folder given (its
   * deployed folder: -Dselnolia.deployed.dir=. -Dh2.baseDir=.), as the README starts it.
   * @return its output (standard output and error)
   * @throws IllegalStateException when it exits with an error code
   */
  public static String runMain(java.io.File dir, String mainClass, String... args) throws Exception {
    List<String> cmd = new ArrayList<>(java.util.Arrays.asList(
        new java.io.File(System.getProperty("java.home"), "bin/java").getPath(), "-cp", System.getProperty("java.class.path"),
        "-Dselnolia.deployed.dir=.", "-Dh2.baseDir=.", mainClass));
    cmd.addAll(java.util.Arrays.asList(args));
    Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).start();
    String out = new String(p.getInputStream().readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
    if (p.waitFor() != 0) {
      throw new IllegalStateException(mainClass + " failed: " + out);
    }
    return out;
  }

  /**
   * POSTs an XML message (application/x-icc-xml) to a URL of the program (http://host:port/app/facade,
   * e.g. the cron message URL) in a session of its own; the reply is in the call's bytes.
   */
  public static Call postMessage(String url, String xml) throws Exception {
    return postMessage(url, xml, "application/x-icc-xml; charset=UTF-8");
  }

  /** The same with the content type and headers (name, value, ...) given: a message in a SOAP envelope. */
  public static Call postMessage(String url, String xml, String contentType, String... headers) throws Exception {
    String[] appPath = new java.net.URL(url).getPath().substring(1).split("/", 2);
    Call c = new Call(new HashMap<>());
    c.method = "POST";
    c.path = appPath.length > 1 ? "/" + appPath[1] : "/dispatch";
    c.body = xml.getBytes(java.nio.charset.StandardCharsets.UTF_8);
    c.contentType = contentType;
    for (int i = 0; i < headers.length; i += 2) {
      c.headers.put(headers[i], headers[i + 1]);
    }
    return send(c, appPath[0]);
  }

  /**
   * POSTs the beans as an XML message of the type (XMLRequestGenerator, remote user admin) to the
   * program's message URL (Cron.cronMsgURL), as outside systems send theirs; gives the reply's beans.
   * @throws com.selnolia.dcm.messaging.MessagingException when the reply reports a failure
   */
  public static com.selnolia.dcm.core.BizObjTable postBeans(String messageType, com.selnolia.api.dataservices.IData... beans) throws Exception {
    String category = com.selnolia.dcm.messaging.MessagingHelper.getNativeMessageCategory();
    com.selnolia.dcm.messaging.XMLRequestGenerator generator = new com.selnolia.dcm.messaging.XMLRequestGenerator(category);
    generator.setRemoteUserName("admin");
    generator.setRemotePassword("admin123");
    com.selnolia.dcm.core.BizObjTable table = new com.selnolia.dcm.core.BeanTableDefault();
    for (com.selnolia.api.dataservices.IData bean : beans) {
      table.putBean(bean);
    }
    Call c = postMessage(com.selnolia.dcm.cron.CronManagerHelper.getCronMessageURL(null),
        com.selnolia.api.xml.XMLUtils.DOMtoString(generator.beansToXMLRequest(messageType, null, table)));
    return new com.selnolia.dcm.messaging.XMLResponseAccessor(category).xmlReplyToBeans(null,
        new com.selnolia.api.xml.XMLParser().parse(new java.io.ByteArrayInputStream(c.bytes.toByteArray())));
  }

  /**
   * Serves the program's message URL (preference Cron.cronMsgURL, read through a store that includes
   * the one in use) from 127.0.0.1 until the server is stopped: the messages the program posts to
   * itself reach the front servlet. The caller gives the store back.
   */
  public static com.sun.net.httpserver.HttpServer serveMessages() throws Exception {
    com.sun.net.httpserver.HttpServer server = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
    String base = "http://127.0.0.1:" + server.getAddress().getPort();
    server.createContext("/", x -> {
      byte[] reply;
      try {
        reply = postMessage(base + x.getRequestURI(), new String(x.getRequestBody().readAllBytes(), "UTF-8")).bytes.toByteArray();
      } catch (Exception e) {
        throw new java.io.IOException(e);
      }
      x.sendResponseHeaders(200, reply.length);
      try (java.io.OutputStream out = x.getResponseBody()) {
        out.write(reply);
      }
    });
    server.start();
    usePreferences("<Cron><cronMsgURL>" + base + "/enterpriseMgr</cronMsgURL></Cron>");
    return server;
  }

  /**
   * Makes the preferences given (XML elements) override those in use, through a store that
   * includes the one in use. The caller gives the store back.
   */
  public static void usePreferences(String xml) throws Exception {
    java.io.File prefs = java.io.File.createTempFile("msg-prefs", ".xml");
    prefs.deleteOnExit();
    String store = System.getProperty(com.selnolia.api.resourceLocator.ResourceLocator.STORE_PROPERTY);
    java.nio.file.Files.writeString(prefs.toPath(), "<Preferences includeFile=\"" + new java.io.File(store).getAbsolutePath()
        + "\">" + xml + "</Preferences>");
    setPreferencesStore(prefs.getPath());
  }
  /** Reads the preferences from the store given, e.g. the one in use before usePreferences (or serveMessages). */
  public static void setPreferencesStore(String store) {
    System.setProperty(com.selnolia.api.resourceLocator.ResourceLocator.STORE_PROPERTY, store);
    com.selnolia.api.preferences.Preferences.reloadPreferences();
    com.selnolia.api.preferences.LegacyPreferences.resetPreferences();
  }


  /**
   * Runs the work on the thread of a request of the session given by its attributes (a LogMessage
   * request of the app), as code reached from a page runs: with the request's session, user and
   * storefront. Its result is returned, its exception thrown.
   */
  public static <T> T during(Map<String, Object> sessionAttrs, String app, java.util.concurrent.Callable<T> work) throws Exception {
    Object[] result = new Object[2];
    PAGES.put("/jsp/common/LogMessage.jsp", c -> {
      try {
        result[0] = work.call();
      } catch (Exception e) {
        result[1] = e;
      }
    });
    try {
      get(sessionAttrs, app, "cmd", "LogMessage");
    } finally {
      PAGES.remove("/jsp/common/LogMessage.jsp");
    }
    if (result[1] != null) {
      throw (Exception) result[1];
    }
    @SuppressWarnings("unchecked")
    T t = (T) result[0];
    return t;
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
      case "invalidate" -> {
        // as a container does: the next request of the client starts a new session
        c.session.clear();
        yield c.invalidated = true;
      }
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
      case "getPathInfo" -> c.path;
      case "getRequestURI" -> "/" + app + c.path;
      case "getRequestURL" -> new StringBuffer("http://127.0.0.1:8080/" + app + c.path);
      case "getContentType" -> c.contentType;
      case "getHeader" -> c.headers.get((String) a[0]);
      case "getContentLength" -> c.body.length;
      case "getInputStream" -> new javax.servlet.ServletInputStream() {
        private final java.io.InputStream in = new java.io.ByteArrayInputStream(c.body);
        public int read() throws java.io.IOException {
          return in.read();
        }
      };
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
        java.util.function.Consumer<Call> page = PAGES.get((String) a[0]);
        if (page != null) {
          page.accept(c);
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
