package com.selnolia.api.caching;

/**
 * Identifies an entry of an ISelnoliaCache: the cache is keyed by getLookupKey().
 */
public interface ISelnoliaCacheId {

  /**
   * The key the entry is stored under; equal ids give equal keys.
   */
  public Object getLookupKey();
}
