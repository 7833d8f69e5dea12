package com.selnolia.dataservices;

import com.selnolia.api.preferences.Preferences;
import com.selnolia.api.resourceLocator.ResourceLocator;

import java.io.File;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A class that caches ResultSets
 * 
 */
class ResultCache implements Serializable {
  private static final Logger log = LogManager.getLogger(ResultCache.class);

  static final String PROP_CACHE_PATH = "DataServices.General.rsCachePath";
  static final String PROP_ABSOLUTE_PATH = "DataServices.General.rsCachePathIsAbsolute";
  static final String CACHE_NAME = "com.selnolia.dataservices.rsCache";
  static final String PKG_NAME = "PAGECACHE";

  /**
   * Static and set only by the first instance, so later preference changes do not move the cache
   * directory.
   */
  static String m_cachePath = null;

  /**
   * Keyed by cache name; Hashtable methods are synchronized.
   */
  Hashtable m_cacheNames; // List of CacheNames and its
  // CacheEntry
  static boolean m_pathIsAbsolute = false;

  // ------------------------------------------------------------------------
  // Interface Methods
  // ------------------------------------------------------------------------
  ResultCache() {

    Preferences prefs = DataManager.getDM().getPrefs();

    m_cacheNames = new Hashtable();

    /*
     * we need to set the path once and we will use it throughout all session
     */
    if (m_cachePath == null) {
      m_pathIsAbsolute = prefs.getBoolean(PROP_ABSOLUTE_PATH, false);
      m_cachePath = prefs.getString(PROP_CACHE_PATH, ".");

      // A relative path is resolved against the deployed directory; the default "." resolves to
      // that directory itself.
      if (!m_pathIsAbsolute)
        m_cachePath = new File(ResourceLocator.getDeployedDir(), m_cachePath).getAbsolutePath();

      log.info("Setting Pagination Path Directory: " + m_cachePath);
    }
  }

  // Add a new session
  // If CachedEntry exists, free the cache entry to start afresh
  ResultCacheEntry addCacheEntry(String cacheName) {
    // Check if entry exists
    ResultCacheEntry rsCacheEntry = getCacheEntry(cacheName);
    // An existing entry is emptied and reused instead of being replaced, so callers holding it see
    // the reset.
    if (rsCacheEntry != null) {
      rsCacheEntry.freeResultCacheEntries();
    } else {
      rsCacheEntry = new ResultCacheEntry(cacheName, m_cachePath);

      // Add to Hashtable
      m_cacheNames.put(cacheName, rsCacheEntry);
    }

    if (log.isDebugEnabled())
      log.debug("Result Cache - Created CacheEntry for Cache: " + cacheName);

    return rsCacheEntry;
  }

  ResultCacheEntry getCacheEntry(String cacheName) {
    return (ResultCacheEntry) m_cacheNames.get(cacheName);
  }

  // Frees a given cache
  void freeResultCache(String cacheName) {
    if (log.isDebugEnabled())
      log.debug("Result Cache - Free Cache: " + cacheName);

    // Removed before freeing so the name no longer resolves even if freeing fails.
    ResultCacheEntry cache = (ResultCacheEntry) m_cacheNames.remove(cacheName);
    if (cache != null)
      cache.freeResultCacheEntries();
  }

  // Returns the number of cache files of a given cache, 0 if the cache is unknown
  int getNumCacheFiles(String cacheName) {
    ResultCacheEntry cache = (ResultCacheEntry) m_cacheNames.get(cacheName);
    if (cache == null)
      return 0;

    return cache.getNumCacheFiles();
  }

  /**
   * Frees all caches
   */
  void freeResultCache() {

    if (log.isDebugEnabled())
      log.debug("Result Cache - Free all CacheEntries: ");

    // Enumerate through all caches
    Enumeration e = m_cacheNames.elements();
    while (e.hasMoreElements()) {
      ResultCacheEntry cache = (ResultCacheEntry) e.nextElement();
      // Relies on an entry's name matching its key, which addCacheEntry guarantees.
      freeResultCache(cache.getName());
    }
  }
} // endclass ResultCache
