package com.selnolia.api.cacheservice;

import java.io.PrintWriter;
import java.util.Map;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheManager;

/**
 * A Map that is backed by a cache container.
 */
public interface CacheMap
  extends Map
{
  public Cache getCache();

  public String getCacheName();

  public CacheManager getCacheManager();

  /**
   * Prints the cache's settings and hit/miss counts, one per line.
   */
  public void printStatistics(PrintWriter writer);
}
