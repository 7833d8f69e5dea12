/*
 * Keeps one process-wide service that builds a CacheManager from a classpath XML file, looks up
 * one named cache and attaches listeners to that cache's events. getInstance and startup
 * initialise it lazily, and shutdown stops the manager so that the next getInstance rebuilds it
 * with a new id. registerListener does not initialise anything itself, so listeners attach only
 * after startup or getInstance has set up the cache.
 */
package com.selnolia.cacheservice.distributed;

import java.net.URL;
import java.util.Base64;
import java.util.Random;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.event.RegisteredEventListeners;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DistributedEventService
{
  private static final Logger log =
    LogManager.getLogger(DistributedEventService.class);
  private static final String DEFAULT_CONFIG_FILE =
    "/DistributedEventService-config.xml";
  private static final String DEFAULT_CACHE_NAME = "distributedEventCache";

  private static final DistributedEventService singleton =
    new DistributedEventService();

  private CacheManager manager;
  private Cache cache;
  private String id;

  private static final Random random = new Random();


  public DistributedEventService()
  {
  }

  private void init()
  {
    id = createUniqueId();
    String resourceName = DEFAULT_CONFIG_FILE;
    URL cacheConfigURL =
        DistributedEventService.class.getResource(DEFAULT_CONFIG_FILE);
    if (cacheConfigURL == null) {
      log.error("Cannot retrieve resourceName=" + DEFAULT_CONFIG_FILE);
      // Returning here leaves manager null, so the next getInstance call runs init again.
      return;
    }

    manager = new CacheManager(cacheConfigURL);
    String cacheName = DEFAULT_CACHE_NAME;
    cache = manager.getCache(cacheName);
    if (cache == null) {
      log.error("Cannot get cache name=" + cacheName);
      // Manager is already set at this point, so getInstance will not retry, and registerListener
      // finds no cache and skips its listeners.
      return;
    }
    log.info("DistributedEventsService created, id=" + id);
  }

  private String createUniqueId()
  {
    // Sixteen random bytes encode to a 24-character Base64 string ending in two padding
    // characters.
    byte[] bytes = new byte[16];
    random.nextBytes(bytes);
    String id = Base64.getEncoder().encodeToString(bytes);
    return id;
  }

  public synchronized static void registerListener(DistributedEventListener listener)
  {
    if (listener == null) {
      log.warn("registerListener: listener is null. Ignore");
      return;
    }
    Cache cache = singleton.getCache();
    if (cache == null)
      return;

    RegisteredEventListeners listeners =
      cache.getCacheEventNotificationService();
    listeners.registerListener(listener);
    listener.setCache(cache);
    listener.setServiceId(singleton.getId());

  }

  public synchronized static DistributedEventService getInstance()
  {
    DistributedEventService svc = null;
    CacheManager manager = singleton.getManager();
    if (manager == null) {
      singleton.init();
    }
    svc = singleton;
    return svc;
  }

  public synchronized static void startup()
  {
    getInstance();
  }

  public synchronized static void shutdown()
  {
    CacheManager manager = singleton.getManager();
    if (manager != null) {
      // The cache is cleared before the manager stops and the manager is nulled afterwards, so
      // getInstance sees a stopped service and runs init again.
      singleton.setCache(null);
      manager.shutdown();
      singleton.setManager(null);
    }
  }

  private Cache getCache()
  {
    return cache;
  }

  private CacheManager getManager()
  {
    return manager;
  }

  private void setCache(Cache cache)
  {
    this.cache = cache;
  }

  private void setManager(CacheManager manager)
  {
    this.manager = manager;
  }

  public String getId()
  {
    return id;
  }

}
