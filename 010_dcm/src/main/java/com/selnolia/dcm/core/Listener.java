package com.selnolia.dcm.core;

import com.selnolia.api.authentication.Credential;
import com.selnolia.api.authentication.CredentialCollection;
import com.selnolia.api.authentication.ThreadCredentialCollectionFactory;
import com.selnolia.api.context.IUser;
import com.selnolia.api.dispatchAuthorization.DispatchAuthorizationObjectFactory;
import com.selnolia.api.dispatchAuthorization.Domain;
import com.selnolia.api.dispatchAuthorization.EntitlementFactory;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.messageType.ControllerID;
import com.selnolia.api.messageType.MessageType;
import com.selnolia.api.messageType.MessageTypeObjectFactory;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.dcm.caf.controller.Controller;
import com.selnolia.initialization.InitManager;

import java.io.IOException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.StringTokenizer;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

/**
 * The front servlet of the web program, mapped once per application (/enterpriseMgr/*, ...).
 * A request /&lt;app&gt;/&lt;facade&gt;?cmd=&lt;MessageType&gt; is served by the controller the
 * message-type catalog names, once the session's user is found entitled to the message type.
 * <p>Init-params: initFile (InitManager file, run at start), initStrategies (InitStrategy classes,
 * separated by commas, run after it), defaultMessageType (served when cmd is missing),
 * loginMessageType (where a request that needs a login is sent), staticPath (folder of the static
 * files under the web program).
 */
public class Listener extends HttpServlet {

  private static final Logger log = Logger.getLogger(Listener.class);

  /** Prefix of the parameters that carry the original request through the login. */
  public static final String LOGIN_DATA_PREFIX = "LoginData-";

  private static String s_staticPath = "static";

  private static String s_contextPath = "";

  private static Listener s_instance = null;

  private String m_loginMessageType = null;

  public void init() throws ServletException {
    ServletConfig config = getServletConfig();
    s_instance = this;
    SelnoliaContext.registerContext(new SelnoliaContext(getServletContext()));
    s_contextPath = getServletContext().getContextPath();
    if (config.getInitParameter("staticPath") != null) {
      s_staticPath = config.getInitParameter("staticPath");
    }
    SelnoliaAppEnv.setDefaultMessageType(config.getInitParameter("defaultMessageType"));
    m_loginMessageType = config.getInitParameter("loginMessageType");

    try {
      String initFile = config.getInitParameter("initFile");
      if (initFile != null) {
        new InitManager().init(initFile);
      }
      String strategies = config.getInitParameter("initStrategies");
      if (strategies != null) {
        StringTokenizer st = new StringTokenizer(strategies, ", \t\n\r");
        while (st.hasMoreTokens()) {
          String name = st.nextToken();
          log.info("Running init strategy " + name);
          ((InitStrategy) OMWrapper.getObjectByName(name)).init(config);
        }
      }
    } catch (Exception e) {
      log.error("Web program start failed", e);
      throw new ControllerException("Web program start failed", e);
    }
    log.info("Front servlet started: default message type " + SelnoliaAppEnv.getDefaultMessageType());
  }

  public void destroy() {
    SelnoliaContext.registerContext(null);
    s_instance = null;
  }

  /**
   * The front servlet of the running web program, or null.
   */
  static Listener getInstance() {
    return s_instance;
  }

  /**
   * The folder of the static files, relative to the web program ("static").
   */
  public static String getStaticPath() {
    return s_staticPath;
  }

  /**
   * The URL of the static files ("/ctx/static"), the same for every locale.
   */
  public static String getNonLocaleStaticURL() {
    return s_contextPath + "/" + s_staticPath;
  }

  protected void service(HttpServletRequest httpRequest, HttpServletResponse httpResponse)
      throws ServletException, IOException {
    // A request forwarded on the server comes back here: the outer request is restored after it.
    SelnoliaRequest outerRequest = SelnoliaRequest.getCurrentRequest();
    SelnoliaResponse outerResponse = SelnoliaResponse.getCurrentResponse();
    SelnoliaRequest request = new SelnoliaRequest(httpRequest);
    SelnoliaResponse response = new SelnoliaResponse(httpResponse);
    SelnoliaRequest.registerRequest(request);
    SelnoliaResponse.registerResponse(response);
    try {
      dispatch(request, response, outerRequest == null);
    } finally {
      SelnoliaRequest.registerRequest(outerRequest);
      SelnoliaResponse.registerResponse(outerResponse);
      if (outerRequest == null) {
        // The thread's credentials last one request; the session keeps its own.
        ThreadCredentialCollectionFactory.getInstance().setCollection(null);
      }
    }
  }

  /**
   * Serves one request: message type, domain, session, the user's credentials on this thread
   * (outermost request only), entitlement, then the controller.
   */
  protected void dispatch(SelnoliaRequest request, SelnoliaResponse response, boolean outermost)
      throws ServletException, IOException {
    String mtName = request.getParameter(SelnoliaRequest.MESSAGE_TYPE_PARAM);
    if (mtName == null || mtName.length() == 0) {
      mtName = SelnoliaAppEnv.getDefaultMessageType();
    }
    request.setMessageType(mtName);
    MessageTypeObjectFactory factory = MessageTypeObjectFactory.getMessageTypeObjectFactory();
    MessageType mt = factory.getMessageType(mtName);
    if (mt == null) {
      log.warn("Request for unknown message type \"" + mtName + "\": " + request.getRequestURI());
      response.sendError(HttpServletResponse.SC_NOT_FOUND, "Unknown message type: " + mtName);
      return;
    }

    Domain domain = EntitlementFactory.getRepository().findDomainFromPath(request.getRequestURI());
    SelnoliaSession session = openSession(request, domain);
    request.setSelnoliaSession(session);
    if (outermost) {
      // The session's credentials join those a filter may have put on the thread already.
      CredentialCollection threadCollection = ThreadCredentialCollectionFactory.getInstance().getCollection();
      for (Iterator it = session.getCredentialIterator(); it.hasNext(); ) {
        threadCollection.add((Credential) it.next());
      }
    }

    try {
      checkEntitled(mt, session);
      Controller controller = (Controller) factory.getObjectInstance(mt, new ControllerID(mtName));
      controller.init(SelnoliaContext.getContext(), session, request, response);
      controller.execute();
    } catch (NeedAuthenticationException e) {
      log.info(e.getMessage());
      sendToLogin(request, response, mtName);
    } catch (RequestNotEntitledException e) {
      response.sendError(HttpServletResponse.SC_FORBIDDEN, "Not entitled to " + e.getMessage());
    } catch (ICCException e) {
      throw new ControllerException("Message type " + mtName + " failed", e);
    }
  }

  /**
   * The session of this request's domain: the one kept in the HttpSession, else a new one.
   */
  protected SelnoliaSession openSession(SelnoliaRequest request, Domain domain) {
    HttpSession httpSession = request.getSession(true);
    if (SelnoliaSession.retrieveSelnoliaSessionData(httpSession, domain) != null) {
      return SelnoliaSession.findSession(httpSession, domain);
    }
    return new SelnoliaSession(httpSession, domain);
  }

  /**
   * A message type without roles is open to all; else an unknown user needs to log in and a
   * known one must hold an allowed role.
   */
  protected void checkEntitled(MessageType mt, SelnoliaSession session)
      throws NeedAuthenticationException, RequestNotEntitledException {
    DispatchAuthorizationObjectFactory entitlement =
        DispatchAuthorizationObjectFactory.getDispatchAuthorizationObjectFactory();
    IUser user = session.getUser();
    if (user == null) {
      if (!entitlement.isEntitled(mt, Collections.EMPTY_SET.iterator(), session.getDomain())) {
        throw new NeedAuthenticationException("Unknown user attempting to execute " + mt.getName());
      }
    } else if (!entitlement.isEntitled(mt, user.getRoleNameSet().iterator(), session.getDomain())) {
      log.info("User " + user.getUserLogin() + " attempted to execute message type " + mt.getName()
          + ". Not Entitled.");
      throw new RequestNotEntitledException(mt.getName());
    }
  }

  /**
   * Redirects to the login message type of this application; the message type asked for and the
   * request's parameters travel as LoginData-* parameters.
   */
  protected void sendToLogin(SelnoliaRequest request, SelnoliaResponse response, String mtName)
      throws IOException, ControllerException {
    if (m_loginMessageType == null) {
      response.sendError(HttpServletResponse.SC_UNAUTHORIZED, "Login required for " + mtName);
      return;
    }
    Parameters params = new Parameters();
    for (Enumeration names = request.getParameterNames(); names.hasMoreElements(); ) {
      String name = (String) names.nextElement();
      if (!name.equals(SelnoliaRequest.MESSAGE_TYPE_PARAM)) {
        params.setParameter(LOGIN_DATA_PREFIX + name, request.getParameterValues(name));
      }
    }
    params.setParameter(LOGIN_DATA_PREFIX + "messageType", mtName);
    params.setParameter(LOGIN_DATA_PREFIX + "entryPoint", request.getAppName());
    try {
      response.localRedirect(request, m_loginMessageType, params);
    } catch (ICCException e) {
      throw new ControllerException(e);
    }
  }
}
