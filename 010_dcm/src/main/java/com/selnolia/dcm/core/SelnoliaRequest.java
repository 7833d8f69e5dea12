package com.selnolia.dcm.core;

import com.selnolia.api.preferences.LegacyPreferences;

import java.io.IOException;
import java.util.Locale;
import java.util.StringTokenizer;

import javax.servlet.RequestDispatcher;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

/**
 * The request as the framework serves it: URLs look like
 * <code>&lt;context&gt;/&lt;app&gt;[/&lt;locale&gt;]/&lt;facade&gt;?cmd=&lt;MessageType&gt;</code>.
 * The request being served is kept per thread (registerRequest / getCurrentRequest).
 */
public class SelnoliaRequest extends HttpServletRequestWrapper {

  private static final Logger log = Logger.getLogger(SelnoliaRequest.class);

  /** Name of the parameter that carries the message type. */
  public static final String MESSAGE_TYPE_PARAM = "cmd";

  /** Facade used in URLs when the request has none. */
  static final String DEFAULT_FACADE = "dispatch";

  private static final ThreadLocal s_currentRequest = new ThreadLocal();

  private String m_messageType = null;

  private SelnoliaSession m_session = null;

  public SelnoliaRequest(HttpServletRequest request) {
    super(request);
  }

  /**
   * Makes the request current for this thread; null clears it.
   */
  public static void registerRequest(SelnoliaRequest request) {
    s_currentRequest.set(request);
  }

  /**
   * The request this thread serves, or null outside a request.
   */
  public static SelnoliaRequest getCurrentRequest() {
    return (SelnoliaRequest) s_currentRequest.get();
  }

  /**
   * The message type being served: the one the front servlet dispatched, else the cmd parameter.
   */
  public String getMessageType() {
    if (m_messageType != null) {
      return m_messageType;
    }
    return getParameter(MESSAGE_TYPE_PARAM);
  }

  void setMessageType(String messageType) {
    m_messageType = messageType;
  }

  /**
   * The session of the request. When a controller replaced it (a login invalidates the session and
   * makes a new one for the domain), the new one is found in the HttpSession.
   */
  public SelnoliaSession getSelnoliaSession() {
    if (m_session != null && m_session.isInvalidated()) {
      HttpSession httpSession = getSession(false);
      if (httpSession != null && SelnoliaSession.retrieveSelnoliaSessionData(httpSession, m_session.getDomain()) != null) {
        m_session = SelnoliaSession.findSession(httpSession, m_session.getDomain());
      }
    }
    return m_session;
  }

  void setSelnoliaSession(SelnoliaSession session) {
    m_session = session;
  }

  /**
   * The application (entry point) of the URL: the first path segment after the context, or null.
   */
  String getAppName() {
    String servletPath = getServletPath();
    if (servletPath == null) {
      return null;
    }
    StringTokenizer st = new StringTokenizer(servletPath, "/");
    return st.hasMoreTokens() ? st.nextToken() : null;
  }

  /**
   * The path segments after the application.
   */
  private String[] getSegments() {
    String pathInfo = getPathInfo();
    if (pathInfo == null) {
      return new String[0];
    }
    StringTokenizer st = new StringTokenizer(pathInfo, "/");
    String[] segments = new String[st.countTokens()];
    for (int i = 0; i < segments.length; i++) {
      segments[i] = st.nextToken();
    }
    return segments;
  }

  /**
   * The hosted partner facade as written in the URL (its last segment), or null.
   */
  public String getURLPartnerName() {
    String[] segments = getSegments();
    if (segments.length == 0) {
      return null;
    }
    String facade = segments[segments.length - 1];
    int ix = facade.indexOf(";jsessionid");
    return ix >= 0 ? facade.substring(0, ix) : facade;
  }

  /**
   * The hosted partner of the request: the facade of the URL, else the preference
   * Hosting.DefaultHostedPartner.
   */
  public String getPartnerName() {
    String facade = getURLPartnerName();
    if (facade != null) {
      return facade;
    }
    return LegacyPreferences.getString("Hosting.DefaultHostedPartner", DEFAULT_FACADE);
  }

  /**
   * The locale written in the URL before the facade ("/enterpriseMgr/en_US/matrix"), or null.
   */
  public Locale getURLLocale() {
    String[] segments = getSegments();
    for (int i = 0; i < segments.length - 1; i++) {
      String s = segments[i];
      if (s.matches("[a-z]{2}(_[A-Z]{2})?")) {
        return s.length() == 2 ? new Locale(s) : new Locale(s.substring(0, 2), s.substring(3));
      }
    }
    return null;
  }

  /**
   * A dispatcher for a JSP path or an application URL ("productMgr/dispatch?cmd=..."), both
   * relative to the context.
   */
  public SelnoliaDispatcher getSelnoliaDispatcher(String path) {
    String contextPath = path.startsWith("/") ? path : "/" + path;
    RequestDispatcher rd = getRequestDispatcher(contextPath);
    if (rd == null) {
      log.warn("No dispatcher for " + contextPath);
      return null;
    }
    return new SelnoliaDispatcher(rd);
  }

  public String constructAppURL(String app, String cmd) throws IOException {
    return constructAppURL(app, cmd, null);
  }

  /**
   * The URL of a message type in an application of this web program; app "*" is the current
   * application. The facade of the current URL is kept.
   *
   * @param params further parameters, already encoded ("a=1&b=2"), or null
   * @throws IOException when "*" is asked for outside an application
   */
  public String constructAppURL(String app, String cmd, String params) throws IOException {
    String appName = app;
    if (appName == null || appName.equals("*")) {
      appName = getAppName();
      if (appName == null) {
        throw new IOException("No current application for " + cmd);
      }
    }
    StringBuffer url = new StringBuffer(getContextPath());
    url.append('/').append(appName).append('/').append(getPartnerName());
    url.append('?').append(MESSAGE_TYPE_PARAM).append('=').append(cmd);
    if (params != null && params.length() > 0) {
      url.append('&').append(params);
    }
    return url.toString();
  }

  /**
   * Like constructAppURL, with the scheme, host and port of this request in front.
   */
  public String constructExternalURL(String app, String cmd, String params) throws IOException {
    StringBuffer url = new StringBuffer();
    url.append(getScheme()).append("://").append(getServerName());
    int port = getServerPort();
    if (!(port == 80 && "http".equals(getScheme())) && !(port == 443 && "https".equals(getScheme()))) {
      url.append(':').append(port);
    }
    url.append(constructAppURL(app, cmd, params));
    return url.toString();
  }

  /**
   * Keeps the session data for the request that comes back (punch-in): it is stored in the global
   * cache under the session id, which is saved in the HttpSession as "ssid".
   */
  public void keepTransferedSession() {
    if (getSelnoliaSession() != null) {
      SelnoliaSession.storeSession(m_session);
    }
  }

  /**
   * A bean table for this request and its session, for the application objects.
   */
  public BizObjTable getRequestBizObjects() {
    BizObjTable table = new BeanTableDefault();
    table.setRequest(this);
    table.setSession(m_session);
    return table;
  }
}
