/*
 * Announces that preferences changed, and reloads them when another service instance announces it.
 * notifyRefresh puts a RefreshValue holding a PreferenceRefreshElement, tagged with this handler's
 * service id, into the cache under the handler's key. refreshReceived, reached through
 * RefreshHandler for other ids, reloads Preferences and resets LegacyPreferences.
 */
package com.selnolia.cacheservice.distributed;

import com.selnolia.api.preferences.LegacyPreferences;
import com.selnolia.api.preferences.Preferences;

import java.io.Serializable;
import java.util.Random;

import net.sf.ehcache.Cache;
import net.sf.ehcache.Element;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PreferencesRefreshHandler extends RefreshHandler
{
  private static final Logger log =
    LogManager.getLogger(PreferencesRefreshHandler.class);
  
  private static final Random random = new Random();
  
  public PreferencesRefreshHandler(String key)
  {
    super(key);
  }

  public void notifyRefresh(Object obj)
  {
    log.info("> notifyRefresh");
    if (!(obj instanceof PreferenceRefreshElement && obj instanceof RefreshCacheElement)) {
      log.warn("Object is of wrong type. No action taken.");
      return;
    }

    Cache cache = getCache();
    if (cache == null)
      return;

    String key = getKey();
    Serializable value =
      new RefreshValue((RefreshCacheElement)obj, getServiceId());
    Element element = new Element(key, value);
    // The element carries no data; its arrival alone is the signal, so each send triggers a reload
    // on receiving instances.
    cache.put(element);
    log.info("< notifyRefresh");

  }

  public void refreshReceived(Object obj)
  {
    log.info("> refreshReceived");
    if (!(obj instanceof RefreshValue)) {
      log.warn("Object is not RefreshValue. No action taken.");
      return;
    }
    RefreshValue refValue = (RefreshValue)obj;
    RefreshCacheElement refreshElement = refValue.getRefreshCacheElement();
    // A wrong payload is logged only at debug level.
    if (!(refreshElement instanceof PreferenceRefreshElement)) {
      if (log.isDebugEnabled())
        log.debug("Object is not PreferenceRefreshElement. No action taken.");
      return;
    }
    Preferences.reloadPreferences();
    LegacyPreferences.resetPreferences();
    log.info("< refreshReceived");
  }

}
