package com.selnolia.dcm.core;

import java.io.IOException;
import java.util.Collections;
import java.util.Hashtable;
import java.util.ListIterator;

/**
 * Static access to what the current request runs in: its request, response and session, and the
 * variables shared by the whole application.
 */
public class SelnoliaAppEnv {

  /** Application variables, shared by all requests and by programs run outside a request. */
  private static final Hashtable s_appVariables = new Hashtable();

  private static String s_defaultMessageType = null;

  /**
   * The session of the current request, or null outside a request.
   */
  public static SelnoliaSession getCurrentSession() {
    return SelnoliaSession.getCurrentSession();
  }

  public static SelnoliaRequest getRequest() {
    return SelnoliaRequest.getCurrentRequest();
  }

  public static SelnoliaResponse getResponse() {
    return SelnoliaResponse.getCurrentResponse();
  }

  /**
   * Sets an application variable; a null value removes it.
   */
  public static void setAppVariable(String name, Object value) {
    if (value == null) {
      s_appVariables.remove(name);
    } else {
      s_appVariables.put(name, value);
    }
  }

  public static Object getAppVariable(String name) {
    return s_appVariables.get(name);
  }

  /**
   * @see SelnoliaRequest#constructAppURL(String, String)
   */
  public static String constructAppURL(String app, String cmd) throws IOException {
    return getRequest().constructAppURL(app, cmd);
  }

  /**
   * @see SelnoliaRequest#constructAppURL(String, String, String)
   */
  public static String constructAppURL(String app, String cmd, String params) throws IOException {
    return getRequest().constructAppURL(app, cmd, params);
  }

  public static String encodeURL(String url) {
    return getResponse().encodeURL(url);
  }

  /**
   * The message type served when a request names none (init-param defaultMessageType of the
   * front servlet).
   */
  public static String getDefaultMessageType() {
    return s_defaultMessageType;
  }

  static void setDefaultMessageType(String messageType) {
    s_defaultMessageType = messageType;
  }

  public static ListIterator remoteSessions() {
    if (getCurrentSession() == null) {
      return Collections.EMPTY_LIST.listIterator();
    }
    return getCurrentSession().remoteSessions();
  }

  /**
   * Keeps the remote session in the current session; outside a request (a cron the scheduler
   * runs) there is none to keep it in.
   */
  public static void addRemoteSession(RemoteSession remoteSession) {
    if (getCurrentSession() != null) {
      getCurrentSession().addRemoteSession(remoteSession);
    }
  }

  public static void removeRemoteSession(RemoteSession remoteSession) {
    if (getCurrentSession() != null) {
      getCurrentSession().removeRemoteSession(remoteSession);
    }
  }
}
