package com.selnolia.dcm.core;

import com.selnolia.dcm.caf.ServletContextWrapper;

import javax.servlet.ServletContext;

/**
 * The servlet context of the web program. getContext() is null outside a running web program.
 */
public class SelnoliaContext extends ServletContextWrapper {

  private static SelnoliaContext s_context = null;

  public SelnoliaContext(ServletContext servletContext) {
    super(servletContext);
  }

  /**
   * Called by the front servlet when the web program starts (and with null when it stops).
   */
  public static void registerContext(SelnoliaContext context) {
    s_context = context;
  }

  public static SelnoliaContext getContext() {
    return s_context;
  }

  public String adjustFileName(String fileName) {
    return LegacyFileUtils.adjustFileName(fileName);
  }

  /**
   * True when the container reports itself as WebSphere.
   */
  public boolean isWebSphere() {
    String info = getServerInfo();
    return info != null && info.indexOf("WebSphere") >= 0;
  }

  /**
   * True on WebSphere of a version above 4, read from the first number of the server info.
   */
  public boolean isWebSphereGT4() {
    if (!isWebSphere()) {
      return false;
    }
    String info = getServerInfo();
    int i = 0;
    while (i < info.length() && !Character.isDigit(info.charAt(i))) {
      i++;
    }
    int j = i;
    while (j < info.length() && Character.isDigit(info.charAt(j))) {
      j++;
    }
    return j > i && Integer.parseInt(info.substring(i, j)) > 4;
  }
}
