/*
 * Holds one process-wide Ehcache CacheManager, built once when this class initializes. The
 * configuration URL comes from GlobalCacheInitHelper's init parameter, falling back to a resource
 * beside this class on the classpath. If neither resolves, manager stays null and the static
 * accessors return null instead of throwing. GlobalCacheInitHelper.init therefore has to run
 * before this class is first touched, or the parameter is not yet there and the default is used.
 */
package com.selnolia.globalcache;

import java.net.URL;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.event.CacheManagerEventListener;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CacheManagerHelper {

  private static final Logger log = LogManager.getLogger(CacheManagerHelper.class);

  /**
   * This is created during class initialization, so the config lookup happens once, on the first
   * use of any static method.
   */
  private static CacheManagerHelper theCacheManager = new CacheManagerHelper();

  private static final String DEFAULT_CONFIG_FILE = "DistributedGlobalCache-Config.xml";

  private CacheManager manager;

  private CacheManagerHelper() {
    init();
  }

  private void init() {
    log.info("> Initializing CacheManager[GlobalCache]");

    URL cacheConfigURL = getCacheConfiguration();

    if (cacheConfigURL == null) {
      // We already have the error message logged, just return
      return;
    }

    // Any exception thrown here escapes the static initializer as an ExceptionInInitializerError.
    manager = new CacheManager(cacheConfigURL);
    log.info("< CacheManager[GlobalCache] initialized");
  }

  private URL getCacheConfiguration() {
    URL cacheConfigURL = GlobalCacheInitHelper.getDistributedGlobalCacheConfig();
    if (cacheConfigURL == null) {
      // can not find the config parameter, can log the warning and use default
      log.warn("DistributedGlobalCacheConfig is not specified, using default - "
          + DEFAULT_CONFIG_FILE);
      // A relative name resolves against this class's package (com/selnolia/globalcache) on the
      // classpath.
      cacheConfigURL =
          CacheManagerHelper.class.getResource(DEFAULT_CONFIG_FILE);
    }
    // A URL that is still null means both the init parameter and the default resource are missing.
    if (cacheConfigURL == null) {
      log.error("Error initializing CacheManager[GlobalCache] - "
          + "Cannot retrieve resourceName=" + DEFAULT_CONFIG_FILE);
    }
    return cacheConfigURL;
  }

  public static CacheManager getCacheManager() {
    // The result is null when no configuration was found, because manager was never assigned.
    if (theCacheManager == null) {
      return null;
    }
    return theCacheManager.manager;
  }

  public static Cache getCache(String cacheName) {
    if (theCacheManager == null || theCacheManager.manager == null) {
      return null;
    }
    // Ehcache returns null if the configuration defines no cache with this name.
    return theCacheManager.manager.getCache(cacheName);
  }

  public static CacheManagerEventListener getCacheManagerEventListener() {
    if (theCacheManager == null || theCacheManager.manager == null) {
      return null;
    }
    return theCacheManager.manager.getCacheManagerEventListener();
  }
}
