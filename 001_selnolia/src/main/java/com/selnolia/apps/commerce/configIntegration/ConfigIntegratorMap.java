/*
 * Maps a request name to a configuration integrator by reading the preference property
 * ConfigIntegratorMap. followed by the request; it keeps no state, so each factory call returns a
 * fresh instance.
 */
package com.selnolia.apps.commerce.configIntegration;

import com.selnolia.api.preferences.LegacyPreferences;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

final class ConfigIntegratorMap {

  private static final Logger log = LogManager.getLogger(ConfigIntegratorMap.class);

  public static ConfigIntegratorMap getConfigIntegratorMap() {
    return new ConfigIntegratorMap();
  }

  public String getConfigIntegrator(String request) {
    String str = null;
    str = LegacyPreferences.getProperty("ConfigIntegratorMap."+request);
    log.debug("getConfigIntegrator: " + "value=" + str);
    return str;
  }
}
