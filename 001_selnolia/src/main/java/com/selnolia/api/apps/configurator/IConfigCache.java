package com.selnolia.api.apps.configurator;

import com.selnolia.api.appservices.rulesEngine.IPropertyList;

/**
 * Cache of parsed models keyed by cache key (the resolved model file name).
 */
public interface IConfigCache {

    /**
     * A model of that key for one user, or null.
     */
    IModelBean get(String key) throws CacheConsistencyException;

    /**
     * Takes a model (new or handed back) into the cache.
     */
    void put(IModelBean model) throws BadCacheElementException;

    void clear(boolean cacheOnly);

    void clear(String key) throws CacheConsistencyException;

    IPropertyList getStatus();
}
