package com.selnolia.apps.configurator.modelloader;

import com.selnolia.api.apps.configurator.IModelBean;

/**
 * A slot of a model cache: a model under its cache key.
 */
public class CacheElement {

    public String m_key = null;
    public IModelBean m_model = null;

    private ConfigCache m_cache;

    public CacheElement(ConfigCache cache) {
        m_cache = cache;
    }
}
