/*
 * Keeps entries in memory in two Hashtables: data holds every value, and leases holds a LeaseInfo
 * only for ids added through cache. gc walks the lease table and drops expired ids from both
 * tables, while ids added through store have no lease and stay until remove. Every public method
 * synchronizes on the instance, so the two tables change together.
 */
package com.selnolia.globalcache;

import com.selnolia.api.globalcache.CacheInitializationException;
import com.selnolia.api.globalcache.GlobalCache;

import java.io.Serializable;
import java.rmi.dgc.VMID;
import java.util.Hashtable;
import java.util.Iterator;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AppContextCache implements GlobalCache {

  private static final Logger log = LogManager.getLogger(AppContextCache.class);

  /**
   * Holds every id's entry, whether or not it was given a lease.
   */
  protected Hashtable data;
  /**
   * Only ids present here are checked by gc, so an entry without a LeaseInfo is never collected.
   */
  protected Hashtable leases;

  class LeaseInfo {
    long duration;

    long endTime;

    boolean autoUpdate;

    LeaseInfo() {
      // Default lease is 1000*60*6 = 360000 ms, which is six minutes, and it is renewed on each
      // get.
      this(1000 * 60 * 6, true);
    }

    LeaseInfo(long duration) {
      // An explicit duration gives a fixed lease that get does not extend.
      this(duration, false);
    }

    LeaseInfo(long duration, boolean update) {
      this.duration = duration;
      this.endTime = System.currentTimeMillis() + duration;
      this.autoUpdate = update;
    }

    boolean isExpired() {
      // The comparison is strict: with endTime 6000, a check at 6000 is not expired and one at
      // 6001 is.
      return endTime < System.currentTimeMillis();
    }

    void renew() {
      if (autoUpdate) {
        // Counts one whole duration from now, so expiry follows the last read.
        endTime = System.currentTimeMillis() + duration;
      }
    }
  }

  public static String generateID() {
    return (new VMID().toString());
  }

  public AppContextCache() throws CacheInitializationException {
    this.data = new Hashtable(3);
    this.leases = new Hashtable(3);
  }

  @Override
  public synchronized String store(Serializable entry) {
    // Returns null only if store(id, entry) fails, which it never does here.
    String id = generateID();
    if (store(id, entry)) {
      return id;
    }
    return null;
  }

  @Override
  public synchronized boolean store(String id, Serializable entry) {
    this.data.put(id, entry);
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
    String id = this.generateID();
    if (this.cache(id, entry, lease)) {
      return id;
    }
    return null;
  }

  @Override
  public synchronized boolean cache(String id, Serializable entry) {
    // Caching under an existing id replaces its lease with a fresh default one.
    leases.put(id, new LeaseInfo());
    data.put(id, entry);
    return true;
  }

  @Override
  public synchronized boolean cache(String id, Serializable entry, long lease) {
    // A negative lease means no expiry, so the entry goes through store with no new LeaseInfo.
    if (lease < 0) {
      return store(id, entry);
    }
    this.leases.put(id, new LeaseInfo(lease));
    this.data.put(id, entry);
    return true;
  }

  @Override
  public synchronized boolean contains(String id) {
    // This checks presence only, so an entry past its lease still counts until gc removes it.
    return data.containsKey(id);
  }

  @Override
  public synchronized Object get(String id) {
    LeaseInfo li = (LeaseInfo) this.leases.get(id);
    if (li != null) {
      li.renew();
    }
    return this.data.get(id);
  }

  @Override
  public synchronized Object remove(String id) {
    this.leases.remove(id);
    return this.data.remove(id);
  }

  @Override
  public synchronized boolean gc() {
    if (log.isDebugEnabled()) {
      log.debug("Cleaning Local Cache");
    }
    for (Iterator it = this.leases.keySet().iterator(); it.hasNext(); ) {
      String id = (String) it.next();
      LeaseInfo li = (LeaseInfo) this.leases.get(id);
      if (li.isExpired()) {
        // Removing through the iterator keeps the fail-fast key-set iteration from throwing
        // ConcurrentModificationException.
        it.remove();
        data.remove(id);
      }
    }
    return true;
  }
}
