package com.selnolia.dcm.core;

import com.selnolia.api.dispatchAuthorization.EntitlementFactory;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * The request of work that no client sent (a job of the cron scheduler), made current on its
 * thread (registerRequest) so that the code it runs finds a request and a session as in a request
 * of the program (SelnoliaAppEnv.getCurrentSession). It has no parameters, no headers and no
 * client; its session, of the domain of the application given, is kept in memory and never times
 * out.
 */
public class BackgroundRequest extends SelnoliaRequest {

  public BackgroundRequest(String app) {
    super((HttpServletRequest) inMemory(HttpServletRequest.class, requestValues(app)));
    setSelnoliaSession(new SelnoliaSession(getSession(),
        EntitlementFactory.getRepository().findDomainFromPath(getRequestURI())));
  }

  private static Map requestValues(String app) {
    Map values = new HashMap();
    values.put("getServletPath", "/" + app);
    values.put("getPathInfo", "/" + DEFAULT_FACADE);
    values.put("getRequestURI", "/" + app + "/" + DEFAULT_FACADE);
    values.put("getContextPath", "");
    values.put("getParameterMap", Collections.EMPTY_MAP);
    values.put("getSession", inMemory(HttpSession.class, Collections.singletonMap("getId", SelnoliaSession.generateID())));
    return values;
  }

  /**
   * An object of the servlet interface that answers the methods named in values with their value,
   * keeps attributes, is equal to itself only, and answers any other method with nothing (null, 0, false; -1 for a
   * session's time-out: never).
   */
  private static Object inMemory(Class type, final Map values) {
    final Map attributes = new HashMap();
    return Proxy.newProxyInstance(type.getClassLoader(), new Class[] {type}, (proxy, method, args) -> {
      String name = method.getName();
      if (values.containsKey(name)) {
        return values.get(name);
      } else if (name.equals("getAttribute")) {
        return attributes.get(args[0]);
      } else if (name.equals("setAttribute")) {
        attributes.put(args[0], args[1]);
      } else if (name.equals("removeAttribute")) {
        attributes.remove(args[0]);
      } else if (name.equals("getAttributeNames") || name.equals("getParameterNames") || name.equals("getHeaderNames")) {
        return Collections.enumeration(name.equals("getAttributeNames") ? new ArrayList(attributes.keySet()) : Collections.EMPTY_LIST);
      } else if (name.equals("equals")) {
        return Boolean.valueOf(proxy == args[0]);
      } else if (name.equals("hashCode")) {
        return Integer.valueOf(System.identityHashCode(proxy));
      } else if (name.equals("getMaxInactiveInterval")) {
        return Integer.valueOf(-1);
      } else if (method.getReturnType() == boolean.class) {
        return Boolean.FALSE;
      } else if (method.getReturnType() == int.class) {
        return Integer.valueOf(0);
      } else if (method.getReturnType() == long.class) {
        return Long.valueOf(0);
      }
      return null;
    });
  }
}
