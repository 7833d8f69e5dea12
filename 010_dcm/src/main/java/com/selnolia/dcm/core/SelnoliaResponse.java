package com.selnolia.dcm.core;

import com.selnolia.api.exception.ICCException;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Hashtable;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * The response as the framework serves it. The response being served is kept per thread
 * (registerResponse / getCurrentResponse).
 */
public class SelnoliaResponse extends HttpServletResponseWrapper {

  private static final ThreadLocal s_currentResponse = new ThreadLocal();

  public SelnoliaResponse(HttpServletResponse response) {
    super(response);
  }

  /**
   * Makes the response current for this thread; null clears it.
   */
  public static void registerResponse(SelnoliaResponse response) {
    s_currentResponse.set(response);
  }

  public static SelnoliaResponse getCurrentResponse() {
    return (SelnoliaResponse) s_currentResponse.get();
  }

  /**
   * Redirects the browser to a message type of the current application.
   */
  public void localRedirect(SelnoliaRequest request, String messageType)
      throws IOException, ICCException {
    localRedirect(request, messageType, null);
  }

  /**
   * Redirects the browser to a message type of the current application with parameters: each
   * name maps to a String or a String[] (Parameters or a plain Hashtable).
   */
  public void localRedirect(SelnoliaRequest request, String messageType, Hashtable params)
      throws IOException, ICCException {
    String url = request.constructAppURL("*", messageType, toQueryString(params));
    sendRedirect(encodeRedirectURL(url));
  }

  /**
   * Serves a message type of the current application within this request, on the server.
   */
  public void forwardLocally(SelnoliaRequest request, String messageType)
      throws IOException, ControllerException {
    String url = request.constructAppURL("*", messageType);
    String path = url.substring(request.getContextPath().length());
    RequestDispatcher rd = request.getRequestDispatcher(path);
    try {
      rd.forward(request, this);
    } catch (ControllerException e) {
      throw e;
    } catch (ServletException e) {
      throw new ControllerException(e);
    }
  }

  /**
   * "a=1&b=x%20y" from the parameters, names in sorted order; null for none.
   */
  static String toQueryString(Hashtable params) throws IOException {
    if (params == null || params.isEmpty()) {
      return null;
    }
    Object[] names = params.keySet().toArray();
    Arrays.sort(names);
    StringBuffer buf = new StringBuffer();
    for (int i = 0; i < names.length; i++) {
      String name = (String) names[i];
      Object value = params.get(name);
      String[] values = value instanceof String[] ? (String[]) value : new String[] {String.valueOf(value)};
      for (int j = 0; j < values.length; j++) {
        if (buf.length() > 0) {
          buf.append('&');
        }
        buf.append(URLEncoder.encode(name, "UTF-8")).append('=').append(URLEncoder.encode(values[j], "UTF-8"));
      }
    }
    return buf.toString();
  }
}
