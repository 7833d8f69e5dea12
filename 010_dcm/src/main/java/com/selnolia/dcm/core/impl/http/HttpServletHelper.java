package com.selnolia.dcm.core.impl.http;

import com.selnolia.dcm.core.SelnoliaRequest;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

/**
 * Helpers for building URLs from requests.
 */
public class HttpServletHelper {

  /**
   * The request's parameters whose names start with the prefix, as "name=value&..." (URL-encoded,
   * names kept whole); "" when there are none.
   */
  public static String getParamList(HttpServletRequest request, String prefix) {
    StringBuffer buf = new StringBuffer();
    try {
      for (Enumeration names = request.getParameterNames(); names.hasMoreElements(); ) {
        String name = (String) names.nextElement();
        if (!name.startsWith(prefix)) {
          continue;
        }
        String[] values = request.getParameterValues(name);
        for (int i = 0; i < values.length; i++) {
          if (buf.length() > 0) {
            buf.append('&');
          }
          buf.append(URLEncoder.encode(name, "UTF-8")).append('=').append(URLEncoder.encode(values[i], "UTF-8"));
        }
      }
    } catch (UnsupportedEncodingException e) {
      throw new IllegalStateException(e);
    }
    return buf.toString();
  }

  /**
   * An absolute URL of a message type for the given hosted partner facade:
   * scheme://host:port/context/app[/locale]/facade?cmd=messageType[&params].
   *
   * @param entryPoint the entry point the user comes through; the application when app is null
   * @param params further parameters, already encoded, or null
   */
  public static String constructAppURL(SelnoliaRequest request, Locale locale, String facade,
                                       String entryPoint, String app, String messageType, String params)
      throws IOException {
    StringBuffer url = new StringBuffer();
    url.append(request.getScheme()).append("://").append(request.getServerName());
    url.append(':').append(request.getServerPort()).append(request.getContextPath());
    url.append('/').append(app != null ? app : entryPoint);
    if (locale != null) {
      url.append('/').append(locale.toString());
    }
    url.append('/').append(facade != null ? facade : request.getPartnerName());
    url.append("?cmd=").append(messageType);
    if (params != null && params.length() > 0) {
      url.append('&').append(params);
    }
    return url.toString();
  }
}
