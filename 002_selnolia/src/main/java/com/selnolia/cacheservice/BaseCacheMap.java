/*
 * Adapts an Ehcache Cache to the Map interface through CacheMap, so every map call goes through
 * getCache() to the wrapped cache, with keys and values cast to Serializable. The no-argument
 * constructor builds a new cache with the default limits and registers it in the singleton
 * CacheManager. The other constructor wraps a cache the caller already has. containsValue and
 * entrySet throw UnsupportedOperationException. equals and hashCode both use the wrapped cache, so
 * two maps over the same cache are equal.
 */
package com.selnolia.cacheservice;

import com.selnolia.api.cacheservice.CacheMap;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Element;

/**
 * An implementation of a Map that is a wrapper of a cache container.
 */
public class BaseCacheMap
  implements CacheMap
{
  /**
   * Creates a default cache map.
   */ 
  public BaseCacheMap()
    throws InstantiationException
  {
    // The name is the prefix followed by the current time in milliseconds, e.g. "default-instance"
    // plus that time, or the next value after it that is not already in use.
    synchronized (BaseCacheMap.class) {
      // The free-name check and addCache sit in one block locked on the class, so two BaseCacheMap
      // constructors running at once cannot both pick the same stamp.
      long stamp = System.currentTimeMillis();
      while (CacheManager.getInstance().cacheExists(BaseCacheMap.DEFAULT_INSTANCE_PREFIX + stamp)) {
        stamp++;
      }
      cacheName = BaseCacheMap.DEFAULT_INSTANCE_PREFIX + stamp;
      // Holds up to 1000 elements in memory and spills the rest to disk. Because eternal is true,
      // the zero time-to-live and time-to-idle set no expiry, and the disk store is not kept
      // across restarts.
      cache = new Cache(cacheName, BaseCacheMap.DEFAULT_MAX_NUM_MEM_ITEM, BaseCacheMap.DEFAULT_OVERFLOW_TO_DISK, BaseCacheMap.DEFAULT_ETERNAL, BaseCacheMap.DEFAULT_TIME_TO_LIVE, BaseCacheMap.DEFAULT_TIME_TO_IDLE, BaseCacheMap.DEFAULT_DISK_PERSISTENT, BaseCacheMap.DEFAULT_DISK_EXPIRY_THREAD_INTERVAL);
      // Registering the cache makes its name visible to cacheExists for later constructors.
      CacheManager.getInstance().addCache(cache);
    }
  }
  
  /**
   * Creates a cache map with the cache indicated.
   */ 
  public BaseCacheMap(Cache cache)
    throws InstantiationException
  {
    this.cache = cache;
    // Rejecting null here means every constructed map holds a cache, so the map methods call
    // getCache() without a null check.
    if (this.cache == null) {
      throw new InstantiationException("Cannot find the cache definition");
    }
    cacheName = cache.getName();
  }
  
  public int size()
  {    
    return getCache().getSize();
  }
  
  public boolean isEmpty()
  {
    return (size() == 0);
  }
  
  public boolean containsKey(Object key)
  {
    Element elem = null;
    try {
      // The cast sits inside the try, so a key that is not Serializable fails with a
      // ClassCastException wrapped in a RuntimeException, as does any error from the cache.
      elem = getCache().get((Serializable)key);
    } catch(Exception e) {
      throw new RuntimeException(e);
    }
    return (elem != null);
  }
  
  public boolean containsValue(Object value)
  {
    throw new UnsupportedOperationException(
      "The operation is not supported in class: " + BaseCacheMap.class);
  }
  
  public Object get(Object key)
  {
    Element elem = null;
    try {
      elem = getCache().get((Serializable)key);
    } catch(Exception e) {
      throw new RuntimeException(e);
    }
    // Returns null both for a missing key and for an element whose value is null; containsKey
    // tells the two apart.
    return ((elem == null)?null:elem.getValue());
  }
  
  public Object put(Object key, Object value)
  {
    // The old element is read before the write so its value can be returned. These casts are
    // outside any try, so a non-Serializable key or value throws ClassCastException directly.
    Element e = getCache().get((Serializable)key);
    Element elem = new Element((Serializable)key, (Serializable)value);
    getCache().put(elem);
    return ((e == null)?null:e.getValue());
  }

  public Object remove(Object key)
  {
    Element e = getCache().get((Serializable)key);
    getCache().remove((Serializable)key);
    return ((e == null)?null:e.getValue());
  }

  public void putAll(Map t)
  {
    Iterator it = t.keySet().iterator();
    while(it.hasNext()) {
      Object k = it.next();
      Object v = t.get(k);
      this.put(k, v);
    }
  }
  
  public void clear()
  {
    getCache().removeAll();
  }
  
  public Set keySet()
  {
    // Keys go into a new HashSet, so changing the returned set does not change the cache, and the
    // expiry check leaves out expired keys.
    List l = getCache().getKeysWithExpiryCheck();
    Set s = new HashSet();
    s.addAll(l);
    return s;
  }

  public Collection values()
  {
    List l = new ArrayList();
    List k = getCache().getKeysWithExpiryCheck();
    for(int i = 0; i < k.size(); i++) {
      Serializable key = (Serializable)k.get(i);
      // An element can be gone by the time this get runs, so null elements are skipped and the
      // list can be shorter than the key list.
      Element elem = getCache().get(key);
      if (elem != null) {
        l.add(elem.getValue());
      }
    }
    return l;
  }
  
  public Set entrySet()
  {
    throw new UnsupportedOperationException(
      "The operation is not supported in class: " + BaseCacheMap.class);
  }
  
  public boolean equals(Object o)
  {
    // Another BaseCacheMap is compared by its cache; any other object, including a bare Cache, is
    // passed to the cache's own equals.
    if (o instanceof BaseCacheMap) {
      o = ((BaseCacheMap)o).getCache();
    }
    return getCache().equals(o);
  }
  
  public Cache getCache()
  {
    return cache;
  }
  
  public String getCacheName()
  {
    return cacheName;
  }
  
  public int hashCode()
  {
    return getCache().hashCode();
  }
  
  public CacheManager getCacheManager()
  {
    // Shutting this manager down, as main does, stops every cache it holds, not just this one.
    return getCache().getCacheManager();
  }

  public void printStatistics(PrintWriter writer)
  {
    writer.println("Name: " + getCache().getName());
    writer.println("Status: " + getCache().getStatus());
    writer.println("MaxElementsInMemory: " + getCache().getMaxElementsInMemory());
    writer.println("DiskPersistent: " + getCache().isDiskPersistent());
    writer.println("Size: " + getCache().getSize());
    writer.println("OverflowToDisk: " + getCache().isOverflowToDisk());
    writer.println("MemoryStoreSize: " + getCache().getMemoryStoreSize());
    writer.println("DiskStoreSize: " + getCache().getDiskStoreSize());
    writer.println("HitCount: " + getCache().getStatistics().getCacheHits());
    writer.println("MemoryStoreHitCount: " + getCache().getStatistics().getInMemoryHits());
    writer.println("DiskStoreHitCount: " + getCache().getStatistics().getOnDiskHits());
    writer.println("MissCount: " + getCache().getStatistics().getCacheMisses());
    writer.println("MemoryStoreEvictionPolicy: " + getCache().getMemoryStoreEvictionPolicy());
    writer.println("DiskPersistent: " + getCache().isDiskPersistent());
  }
  
  /**
   * Puts 10000 entries into a cache that keeps only 1000 in memory, so at most 1000 keys can
   * report Memory when listed.
   */
  public static void main(String[] args)
  {
    Map m = null;
    try {
      PrintStream ps = System.out;
      m = new BaseCacheMap();
      System.setOut(ps);
    } catch(Exception e) {
      e.printStackTrace();
    }
    
    System.gc();
    
    for(int i = 0; i < 10000; i++) {
        String entry = "Entry " + i;
        m.put(new Integer(i), entry);
    }
    
    System.gc();
    
    Iterator it = m.keySet().iterator();
    while(it.hasNext()) {
      Integer k = (Integer)it.next();
      System.out.println("Item " + k + ": " + 
         (((CacheMap)m).getCache().isElementInMemory(k) ? "Memory" : "Disk"));      
    }
    
    System.gc();
    ((CacheMap)m).getCacheManager().shutdown();
    System.gc();
  }
  
  public static final String DEFAULT_INSTANCE_PREFIX = "default-instance";
  public static final int DEFAULT_MAX_NUM_MEM_ITEM = 1000;
  public static final boolean DEFAULT_OVERFLOW_TO_DISK = true;
  public static final boolean DEFAULT_ETERNAL = true;
  public static final int DEFAULT_TIME_TO_LIVE = 0;
  public static final int DEFAULT_TIME_TO_IDLE = 0;
  public static final boolean DEFAULT_DISK_PERSISTENT = false;
  public static final long DEFAULT_DISK_EXPIRY_THREAD_INTERVAL = (long)120;
  
  protected Cache cache = null;
  protected String cacheName = null;
}
