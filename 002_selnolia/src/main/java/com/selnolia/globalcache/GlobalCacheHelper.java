/*
 * Parses the comma-separated name=value list in the preference
 * C3_Commerce_Manager.General.globalCacheParameters into a shared table. The parsing happens once,
 * on the first getParameter call, and later calls read the table without rereading the preference.
 */
package com.selnolia.globalcache;

import com.selnolia.api.preferences.LegacyPreferences;

import java.util.Hashtable;
import java.util.StringTokenizer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class GlobalCacheHelper {

  private static final Logger log = LogManager.getLogger(GlobalCacheHelper.class);

  protected static Hashtable params = null;

  public static String getParameter(String paramName) {
    readParams();
    // Unknown names return null, and a name written as "x=" maps to the empty string.
    return (String) params.get(paramName);
  }

  /**
   * This is synchronized so only one thread builds params, and the null check makes later calls do
   * nothing.
   */
  private static final synchronized void readParams() {
    if (params == null) {
      params = new Hashtable();
      String paramString = LegacyPreferences
          .getString("C3_Commerce_Manager.General.globalCacheParameters");
      StringTokenizer st = new StringTokenizer(paramString, ",");
      String token;
      int idx;
      while (st.hasMoreTokens()) {
        token = st.nextToken();
        idx = token.indexOf('=');
        int tokenLength = token.length();
        // Tokens with no '=' or with '=' first (idx <= 0) are skipped, so "a=1,b,=2" keeps only
        // a=1. A repeated name keeps its last value.
        if (idx > 0) {
          String paramName = token.substring(0, idx);
          String paramValue = "";
          if (idx < tokenLength - 1) {
            paramValue = token.substring(idx + 1);
          }
          if (log.isDebugEnabled()) {
            log.debug("reading parameter '" + paramName + "' = " + paramValue);
          }
          params.put(paramName, paramValue);
        }
      }
    }
  }
}
