package com.selnolia.api.apps.appUtils;

/**
 * String helpers.
 */
public class StringUtilities {

  private StringUtilities() {
  }

  /**
   * The string cut to at most maxLength characters; null stays null.
   */
  public static String truncateString(String s, int maxLength) {
    if (s == null || s.length() <= maxLength) {
      return s;
    }
    return s.substring(0, Math.max(0, maxLength));
  }
}
