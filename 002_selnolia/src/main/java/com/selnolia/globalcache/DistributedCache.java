/*
 * Implements GlobalCache over two Ehcache caches obtained from CacheManagerHelper, named
 * DistributedGlobalStore and DistributedGlobalCache. The store methods write to the first, and the
 * cache methods write to the second. get, contains and remove consult the store first and then the
 * cache, so an id present in both resolves to the store's value. Construction fails unless both
 * caches are configured, and gc only logs and returns true.
 */
package com.selnolia.globalcache;

import com.selnolia.api.globalcache.CacheInitializationException;
import com.selnolia.api.globalcache.GlobalCache;

import java.io.Serializable;
import java.rmi.dgc.VMID;

import net.sf.ehcache.Cache;
import net.sf.ehcache.Element;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DistributedCache implements GlobalCache {

  private static final Logger log = LogManager.getLogger(DistributedCache.class);

  private Cache cache;
  private Cache store;

  public static String generateID() {
    return (new VMID().toString());
  }

  public DistributedCache() throws CacheInitializationException {
    store = CacheManagerHelper.getCache("DistributedGlobalStore");
    cache = CacheManagerHelper.getCache("DistributedGlobalCache");
    // Either cache being missing aborts construction, including when no CacheManager exists at
    // all.
    if (store == null || cache == null) {
      throw new CacheInitializationException(
          "DistributedGlobalStore and DistributedGlobalCache are not configured");
    }
  }

  @Override
  public synchronized String store(Serializable entry) {
    String id = generateID();
    if (store(id, entry)) {
      return id;
    }
    return null;
  }

  @Override
  public synchronized boolean store(String id, Serializable entry) {
    // The Element pairs the id key with the value, and putting an existing id replaces its
    // element.
    Element elem = new Element(id, entry);
    store.put(elem);
    return true;
  }

  @Override
  public synchronized String cache(Serializable entry) {
    String id = generateID();
    if (cache(id, entry)) {
      return id;
    }
    return null;
  }

  @Override
  public synchronized String cache(Serializable entry, long lease) {
    String id = generateID();
    if (cache(id, entry, lease)) {
      return id;
    }
    return null;
  }

  @Override
  public synchronized boolean cache(String id, Serializable entry) {
    Element elem = new Element(id, entry);
    cache.put(elem);
    return true;
  }

  @Override
  public synchronized boolean cache(String id, Serializable entry, long lease) {
    // A negative lease routes the entry to the store cache, the same as store(id, entry).
    if (lease < 0) {
      return store(id, entry);
    }
    Element elem = new Element(id, entry);
    cache.put(elem);
    return true;
  }

  @Override
  public synchronized boolean contains(String id) {
    // Looks in both the store and the cache, matching what get() can return.
    return store.isKeyInCache(id) || cache.isKeyInCache(id);
  }

  @Override
  public synchronized Object get(String id) {
    // For an id held in both caches, the cache's copy is never returned while the store holds one.
    Element elem = store.get(id);
    if (elem == null) {
      elem = cache.get(id);
    }

    return (elem == null ? null : elem.getValue());
  }

  @Override
  public synchronized Object remove(String id) {
    // Both caches are checked and cleared, so an id present in both is removed from each.
    Element es = store.get(id);
    if (es != null) {
      store.remove(id);
    }
    Element ec = cache.get(id);
    if (ec != null) {
      cache.remove(id);
    }

    // Returns the store's value when there was one, else the cache's value, else null.
    return (es == null ? (ec == null ? null : ec.getValue()) : es.getValue());
  }

  @Override
  public synchronized boolean gc() {
    if (log.isDebugEnabled()) {
      log.debug("gc");
    }
    return true;
  }
}
