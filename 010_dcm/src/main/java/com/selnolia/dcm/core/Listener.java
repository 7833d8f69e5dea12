package com.selnolia.dcm.core;

import com.selnolia.api.authentication.AuthenticationException;
import com.selnolia.api.authentication.AuthenticationFactory;
import com.selnolia.api.authentication.Credential;
import com.selnolia.api.authentication.CredentialCollection;
import com.selnolia.api.authentication.ServiceCredentialer;
import com.selnolia.api.authentication.ThreadCredentialCollectionFactory;
import com.selnolia.api.context.IUser;
import com.selnolia.api.dataservices.IData;
import com.selnolia.api.dataservices.UserContext;
import com.selnolia.api.dispatchAuthorization.DispatchAuthorizationObjectFactory;
import com.selnolia.api.dispatchAuthorization.Domain;
import com.selnolia.api.dispatchAuthorization.EntitlementFactory;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.exception.SelnoliaException;
import com.selnolia.api.i18nbase.SelnoliaI18N;
import com.selnolia.api.messageType.ControllerID;
import com.selnolia.api.messageType.MTPropertyType;
import com.selnolia.api.messageType.MessageType;
import com.selnolia.api.messageType.MessageTypeObjectFactory;
import com.selnolia.api.msgService.LocalPost;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.api.xml.XMLUtils;
import com.selnolia.dcm.bizlet.Bizlet;
import com.selnolia.dcm.bizlet.BizletSession;
import com.selnolia.dcm.bizlet.HashtableParameterAccessor;
import com.selnolia.dcm.bizlet.ParameterAccessor;
import com.selnolia.dcm.bizlet.ReflectiveBizletInvoker;
import com.selnolia.dcm.caf.controller.Controller;
import com.selnolia.dcm.messaging.MessagingException;
import com.selnolia.dcm.messaging.MessagingHelper;
import com.selnolia.dcm.messaging.XMLRequest;
import com.selnolia.dcm.messaging.XMLResponse;
import com.selnolia.dcm.messaging.XMLResponseAccessor;
import com.selnolia.dcm.messaging.soap.SoapRequest;
import com.selnolia.dcm.messaging.soap.SoapResponse;
import com.selnolia.initialization.InitManager;

import java.beans.Introspector;
import java.io.IOException;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Locale;
import java.util.StringTokenizer;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.log4j.Logger;
import org.w3c.dom.Element;

/**
 * The front servlet of the web program, mapped once per application (/enterpriseMgr/*, ...).
 * A request /&lt;app&gt;/&lt;facade&gt;?cmd=&lt;MessageType&gt; is served by the controller the
 * message-type catalog names, once the session's user is found entitled to the message type.
 * An XML message (content type application/x-icc-xml, or in a SOAP envelope) names its message type
 * in its MessageHeader and is answered with an XML reply (see serveMessage), in the request's envelope.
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
    SelnoliaRequest request;
    SelnoliaResponse response;
    String contentType = httpRequest.getContentType();
    String type = contentType == null ? "" : contentType.toLowerCase();
    // A message in a SOAP envelope: SOAP 1.2 (application/soap+xml) or 1.1 (with a SOAPAction header).
    boolean soap = type.startsWith("application/soap+xml") || httpRequest.getHeader("SOAPAction") != null;
    if (outerRequest == null && (soap || type.startsWith(LocalPost.XML_CONTENT_TYPE))) {
      // An XML message: the body is the message, the answer an XML reply (in the request's envelope).
      XMLResponse xmlResponse = soap ? new SoapResponse(httpResponse) : new XMLResponse(httpResponse);
      try {
        request = soap ? new SoapRequest(httpRequest) : new XMLRequest(httpRequest);
      } catch (ICCException e) {
        if (soap) {
          // The envelope was not read, so its version follows from the content type.
          ((SoapResponse) xmlResponse).setSoapVersion(type.startsWith("application/soap+xml") ? "1.2" : "1.1");
        }
        replyFailure(xmlResponse, MessagingHelper.STATUS_PROCESSING_FAILURE, e);
        return;
      }
      xmlResponse.setRequest((XMLRequest) request);
      response = xmlResponse;
    } else if (outerRequest == null && ServletFileUpload.isMultipartContent(httpRequest)) {
      request = new SelnoliaRequest(new UploadRequest(httpRequest));
      response = new SelnoliaResponse(httpResponse);
    } else {
      request = new SelnoliaRequest(httpRequest);
      response = new SelnoliaResponse(httpResponse);
    }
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
    String mtName = request.getMessageType();
    boolean message = request instanceof XMLRequest;
    if (!message && (mtName == null || mtName.length() == 0)) {
      mtName = SelnoliaAppEnv.getDefaultMessageType();
    }
    request.setMessageType(mtName);
    MessageTypeObjectFactory factory = MessageTypeObjectFactory.getMessageTypeObjectFactory();
    MessageType mt = mtName == null ? null : factory.getMessageType(mtName);
    if (mt == null) {
      log.warn("Request for unknown message type \"" + mtName + "\": " + request.getRequestURI());
      if (replyFailure(response, MessagingHelper.STATUS_PROCESSING_FAILURE, new MessagingException("Unknown message type: " + mtName))) {
        return;
      }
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
      if (message) {
        loginRemoteUser((XMLRequest) request, session);
      }
      checkEntitled(mt, session);
      if (message && mt.getProperty(MTPropertyType.CONTROLLER) == null) {
        serveMessage(mt, (XMLRequest) request, (XMLResponse) response, session);
        return;
      }
      Controller controller = (Controller) factory.getObjectInstance(mt, new ControllerID(mtName));
      controller.init(SelnoliaContext.getContext(), session, request, response);
      controller.execute();
    } catch (NeedAuthenticationException e) {
      log.info(e.getMessage());
      if (!replyFailure(response, MessagingHelper.STATUS_LOGIN_INVALID, e)) {
        sendToLogin(request, response, mtName);
      }
    } catch (RequestNotEntitledException e) {
      if (!replyFailure(response, MessagingHelper.STATUS_PROCESSING_FAILURE, new MessagingException("Not entitled to " + e.getMessage()))) {
        response.sendError(HttpServletResponse.SC_FORBIDDEN, "Not entitled to " + e.getMessage());
      }
    } catch (SelnoliaException e) {
      if (!replyFailure(response, MessagingHelper.STATUS_PROCESSING_FAILURE, e)) {
        throw new ControllerException("Message type " + mtName + " failed", e);
      }
    } catch (RuntimeException e) {
      if (!replyFailure(response, MessagingHelper.STATUS_PROCESSING_FAILURE, e)) {
        throw e;
      }
    }
  }

  /**
   * Logs in the remote user a message carries (RemoteUser: UserLogin, UserAuthenticator; see
   * XMLRequestGenerator) as the web login does: the user's credential from the authentication API,
   * in the namespace of the current storefront, joins the session and this thread, and the
   * session takes the user's locale. A message without a login runs as the session's user.
   *
   * @throws NeedAuthenticationException when the login is refused
   */
  protected void loginRemoteUser(XMLRequest request, SelnoliaSession session) throws ICCException {
    Element remoteUser = XMLUtils.getElementByName(request.getInboundMessage().getDocumentElement(), "RemoteUser");
    String login = remoteUser == null ? null : XMLUtils.getValue(remoteUser, "UserLogin");
    if (login == null || login.trim().length() == 0) {
      return;
    }
    Object storefrontKey = ((UserContext) OMWrapper.getObject(UserContext.class)).getProperty("StorefrontKey");
    Credential credential;
    try {
      Credential authority = ((ServiceCredentialer) OMWrapper.getObject(ServiceCredentialer.class)).authenticate(this);
      credential = AuthenticationFactory.getAuthenticationFactory().getImpl().login(this, authority, session,
          storefrontKey == null ? null : storefrontKey.toString(), login.trim(), XMLUtils.getValue(remoteUser, "UserAuthenticator"));
    } catch (AuthenticationException e) {
      log.error("Login of " + login + " failed", e);
      credential = null;
    }
    IUser user = credential == null || credential.hasNotifications() ? null : (IUser) credential.getIdentifiedObject(IUser.class);
    if (user == null) {
      throw new NeedAuthenticationException("Login of " + login + " refused for message " + request.getMessageType());
    }
    session.addCredential(credential);
    ThreadCredentialCollectionFactory.getInstance().getCollection().add(credential);
    Locale locale = SelnoliaI18N.makeLocale(user.getLocaleName());
    if (locale != null) {
      session.setLocale(locale);
    }
  }

  /**
   * Serves an XML message type without a controller: its application object (catalog attribute
   * ApplicationObject) runs on the message's beans, or else its bizlet's procedure (attributes
   * Bizlet, the bizlet's name in the object map, and Procedure) is invoked with each bean as the
   * parameter named after the bean's class ("SyncCronMsgBean" -> syncCronMsgBean) and as each
   * parameter of the procedure of the bean's type. The reply
   * (ResponseStatusCode 0) carries the beans the application object returns, or the procedure's
   * result parameters.
   */
  protected void serveMessage(MessageType mt, XMLRequest request, XMLResponse response, SelnoliaSession session)
      throws SelnoliaException, IOException {
    BizObjTable beans = new XMLResponseAccessor(request.getMessageCategory())
        .xmlReplyToBeans(request.getRequestBizObjects(), request.getInboundMessage());
    HashtableParameterAccessor reply = new HashtableParameterAccessor();
    if (mt.getProperty(MTPropertyType.APPLICATION_OBJECT) != null) {
      BizObjTable result = AppExecutionEnv.runAppObj(mt.getName(), beans, this);
      int n = 0;
      for (Iterator it = result == null ? Collections.EMPTY_LIST.iterator() : result.beansIterator(); it.hasNext(); ) {
        reply.add("bean" + n++, it.next());
      }
      response.generateResponse(reply, null);
      return;
    }
    String bizlet = (String) mt.getProperty(MTPropertyType.BIZLET);
    if (bizlet == null) {
      throw new MessagingException("Message type " + mt.getName() + " has no controller, application object or bizlet");
    }
    Bizlet target = (Bizlet) OMWrapper.getObjectByName(bizlet);
    String procedure = (String) mt.getProperty(MTPropertyType.BIZLET_PROCEDURE);
    ReflectiveBizletInvoker invoker = new ReflectiveBizletInvoker();
    invoker.init(target);
    invoker.init((BizletSession) session::getUser);
    HashtableParameterAccessor params = new HashtableParameterAccessor();
    for (Iterator it = beans.beansIterator(); it.hasNext(); ) {
      Object bean = it.next();
      params.add(Introspector.decapitalize(bean.getClass().getSimpleName()), bean);
      for (Method m : target.getClass().getMethods()) {
        if (!m.getName().equals(procedure)) {
          continue;
        }
        for (Parameter p : m.getParameters()) {
          if (p.getType().isInstance(bean)) {
            params.add(p.getName(), bean);
          }
        }
      }
    }
    response.generateResponse(invoker.invoke(procedure, params), null);
  }

  /**
   * Answers an XML message with a failure reply of the status code (the failure's text as its
   * description); false, with nothing written, when the response is no XML response.
   */
  protected boolean replyFailure(SelnoliaResponse response, long statusCode, Exception e)
      throws IOException, ControllerException {
    if (!(response instanceof XMLResponse)) {
      return false;
    }
    log.warn("XML message failed with status " + statusCode + ": " + e, e);
    try {
      ((XMLResponse) response).sendProcessingFailureReply(statusCode, e);
    } catch (ICCException x) {
      throw new ControllerException(x);
    }
    return true;
  }

  /**
   * The session of this request's domain: the one kept in the HttpSession, else a new one. Data
   * left in transit by a punch-out (SelnoliaRequest.keepTransferedSession) is taken back from the
   * global cache under the id saved as "ssid" (punch-in).
   */
  protected SelnoliaSession openSession(SelnoliaRequest request, Domain domain) {
    HttpSession httpSession = request.getSession(true);
    SelnoliaSessionData data = SelnoliaSession.retrieveSelnoliaSessionData(httpSession, domain);
    String sid = (String) httpSession.getAttribute(SelnoliaSession.savedSessionID);
    if (data != null && data.isInTransit() && sid != null) {
      SelnoliaSessionData stored = SelnoliaSession.getStoredSession(sid);
      if (stored != null) {
        httpSession.removeAttribute(SelnoliaSession.savedSessionID);
        return new SelnoliaSession(httpSession, stored, true);
      }
    }
    if (data != null) {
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
