package com.selnolia.api.preferences;

import java.util.Enumeration;

/**
 * A source of preferences that LegacyPreferences asks before the preferences store (in the web
 * program: the system properties kept in the database). Mapped in the object map.
 */
public interface SPIPreferencesCallout {

  public String getProperty(String key);

  public String getString(String key);

  public String getString(String key, String defaultValue);

  public boolean getBoolean(String key);

  public boolean getBoolean(String key, boolean defaultValue);

  public int getInt(String key, int defaultValue);

  public void setString(String key, String value);

  public Enumeration getEnumeration(String key);

  public void resetAll();
}
