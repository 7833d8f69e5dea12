/*
 * Acts as the initialization hook: it records the startup key/value parameters and the resource
 * locator in static fields, then asks GlobalCacheManager to set up the global cache.
 * getDistributedGlobalCacheConfig later turns the DistributedGlobalCacheConfig parameter into a
 * URL through that locator, and CacheManagerHelper uses the URL to configure Ehcache. Because this
 * state is static, it is shared by all instances, and a later init call overwrites repeated keys.
 */
package com.selnolia.globalcache;

import com.selnolia.api.globalcache.CacheInitializationException;
import com.selnolia.api.globalcache.GlobalCacheManager;
import com.selnolia.api.initialization.InitManagerException;
import com.selnolia.api.initialization.Initable;
import com.selnolia.api.initialization.KeyValuePair;
import com.selnolia.api.resourceLocator.ResourceEntry;
import com.selnolia.api.resourceLocator.ResourceLocator;

import java.net.URL;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class GlobalCacheInitHelper implements Initable {

  private static final Logger log = LogManager.getLogger(GlobalCacheInitHelper.class);

  /**
   * Shared across instances and filled by init before initGlobalCache is called.
   */
  private static Hashtable initParamMap = new Hashtable();

  private static ResourceLocator resourceLocator = null;

  private static String DistributedGlobalCacheConfig = "DistributedGlobalCacheConfig";

  @Override
  public void init(List initParams, List configFragments, ResourceLocator resourceLocator)
      throws InitManagerException {
    log.info("Initializing GlobalCache...");
    log.info("  initParams=" + initParams);
    log.info("  configFragments=" + configFragments);
    log.info("  resourceLocator=" + resourceLocator);
    for (Iterator it = initParams.iterator(); it.hasNext();) {
      KeyValuePair kv = (KeyValuePair) it.next();
      log.info("  InitParam=" + kv);
      // Hashtable rejects null keys and values, so a pair with either one null throws
      // NullPointerException here.
      initParamMap.put(kv.getKey(), kv.getValue());
    }
    // This is set before initGlobalCache so that any config lookup made during that call finds the
    // locator.
    GlobalCacheInitHelper.resourceLocator = resourceLocator;
    try {
      GlobalCacheManager.initGlobalCache();
    } catch (CacheInitializationException e) {
      // Wraps a cache setup failure in the exception type the init method declares.
      throw new InitManagerException(e);
    }
  }

  public static URL getDistributedGlobalCacheConfig() {
    URL url = null;
    String s = (String) initParamMap.get(DistributedGlobalCacheConfig);
    log.info("DistributedGlobalCacheConfig=" + s);
    // With no parameter the result is null, which makes CacheManagerHelper use its bundled
    // default. A resource name the locator cannot find also gives null.
    if (s != null) {
      ResourceEntry re = resourceLocator.getResourceEntry(s);
      if (re != null) {
        url = re.getUrl();
      }
      log.info("DistributedGlobalCacheConfig URL=" + url);
    }
    return url;
  }

}
