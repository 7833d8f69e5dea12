package com.selnolia.api.caching;

/**
 * A cache id that can rebuild its entry: on a miss the cache calls restore() and keeps a non-null
 * result.
 */
public interface ISelnoliaRestorableCacheId extends ISelnoliaCacheId {

  public Object restore() throws Exception;
}
