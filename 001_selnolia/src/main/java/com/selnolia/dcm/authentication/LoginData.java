package com.selnolia.dcm.authentication;

import com.selnolia.dcm.core.SelnoliaAppEnv;
import com.selnolia.dcm.core.SelnoliaRequest;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Where a login leads: the LoginData-* parameters of the login request (the front servlet adds
 * them when it sends a user to the login page), keyed by their names without the prefix:
 * "messageType" and "entryPoint" name the destination, the others are the parameters of the
 * original request.
 */
public class LoginData implements Serializable {

  public static final String PREFIX = "LoginData-";
  public static final String MESSAGE_TYPE = "messageType";
  public static final String ENTRY_POINT = "entryPoint";

  /** Original parameter name -> String[] values. */
  private final Hashtable m_parameters = new Hashtable();
  private final String m_defaultEntryPoint;

  public LoginData(SelnoliaRequest request) {
    for (Enumeration names = request.getParameterNames(); names.hasMoreElements();) {
      String name = (String) names.nextElement();
      String original = toOriginalParamName(name);
      if (original != null) {
        m_parameters.put(original, request.getParameterValues(name));
      }
    }
    String path = request.getServletPath();
    m_defaultEntryPoint = (path != null && path.startsWith("/")) ? path.substring(1) : path;
  }

  /**
   * A copy of the other login data.
   */
  public LoginData(LoginData other) {
    m_parameters.putAll(other.m_parameters);
    m_defaultEntryPoint = other.m_defaultEntryPoint;
  }

  /**
   * The name without the LoginData- prefix; null for a name without it.
   */
  public static String toOriginalParamName(String name) {
    if (name != null && name.startsWith(PREFIX) && name.length() > PREFIX.length()) {
      return name.substring(PREFIX.length());
    }
    return null;
  }

  public Enumeration getParameterNames() {
    return m_parameters.keys();
  }

  public String[] getParameterValues(String name) {
    return (String[]) m_parameters.get(name);
  }

  public String getParameter(String name) {
    String[] values = getParameterValues(name);
    return (values == null || values.length == 0) ? null : values[0];
  }

  /**
   * The message type the user goes to after the login; the program's default message type when
   * the login request names none.
   */
  public String getMessageType() {
    String mt = getParameter(MESSAGE_TYPE);
    return (mt == null || mt.length() == 0) ? SelnoliaAppEnv.getDefaultMessageType() : mt;
  }

  /**
   * The application (entry point) the user goes to; the one of the login request when none is
   * named.
   */
  public String getEntryPoint() {
    String ep = getParameter(ENTRY_POINT);
    return (ep == null || ep.length() == 0) ? m_defaultEntryPoint : ep;
  }

  public String toString() {
    return "LoginData[" + getEntryPoint() + ", " + getMessageType() + "]";
  }
}
