package com.selnolia.api.preferences;

import java.util.Enumeration;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import com.selnolia.api.objmgr.OMWrapper;

/**
 * Static access to the program's settings. The SPIPreferencesCallout of the object map (the system
 * properties of the web program) answers first; where it has no value, or none is mapped, the
 * preferences store answers.
 */
public class LegacyPreferences {

  private static final Logger log = LogManager.getLogger(LegacyPreferences.class);

  private static SPIPreferencesCallout s_callout = null;
  private static boolean s_calloutLooked = false;

  private static synchronized SPIPreferencesCallout getCallout() {
    if (!s_calloutLooked) {
      s_calloutLooked = true;
      try {
        s_callout = (SPIPreferencesCallout) OMWrapper.getObject(SPIPreferencesCallout.class);
      } catch (Exception e) {
        log.debug("No preferences callout: " + e);
      }
    }
    return s_callout;
  }

  public static String getProperty(String key) {
    String value = null;
    SPIPreferencesCallout callout = getCallout();
    if (callout != null) {
      value = callout.getProperty(key);
    }
    if (value == null) {
      value = Preferences.getPreferences().getProperty(key);
    }
    return value;
  }

  public static String getString(String key) {
    return getProperty(key);
  }

  public static String getString(String key, String defaultValue) {
    String value = getProperty(key);
    return value == null ? defaultValue : value;
  }

  public static boolean getBoolean(String key) {
    return getBoolean(key, false);
  }

  public static boolean getBoolean(String key, boolean defaultValue) {
    String value = getProperty(key);
    return value == null ? defaultValue : Boolean.valueOf(value.trim()).booleanValue();
  }

  /**
   * The items of a list value; commas and spaces both separate items.
   */
  public static Enumeration getEnumeration(String key) {
    return new Preferences(null) {
      public String getProperty(String k) {
        return LegacyPreferences.getProperty(k);
      }
    }.getEnumeration(key);
  }

  /**
   * Drops what the callout and the store hold, so both are read again.
   */
  public static void resetPreferences() {
    SPIPreferencesCallout callout = getCallout();
    if (callout != null) {
      callout.resetAll();
    }
    Preferences.reloadPreferences();
  }
}
