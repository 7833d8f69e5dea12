package com.selnolia.api.caching;

import java.util.ArrayList;

/**
 * A cache of objects keyed by cache ids, with String and Long ids as shorthands (CacheFactory hands
 * these out; implemented by com.selnolia.caching.SelnoliaCache).
 */
public interface ISelnoliaCache {

  public Object getObject(ISelnoliaCacheId id);

  public ArrayList keys();

  public void setObject(ISelnoliaCacheId id, Object obj);

  public Object removeObject(ISelnoliaCacheId id);

  public Object getAttribute(String id);

  public void setAttribute(String id, Object o);

  public Object removeAttribute(String id);

  public Object getAttribute(Long id);

  public void setAttribute(Long id, Object o);

  public Object removeAttribute(Long id);
}

