package com.selnolia.apps.configurator.modelloader;

import com.selnolia.api.apps.configurator.IConfigCache;
import com.selnolia.api.apps.configurator.IModelBean;
import com.selnolia.api.appservices.rulesEngine.IPropertyList;
import com.selnolia.apps.configurator.model.ConfigProperties;

/**
 * Base of the model caches: the status of the models held.
 */
public abstract class ConfigCache implements IConfigCache {

    /**
     * The number of models held.
     */
    protected abstract int size();

    /**
     * The model held at that index.
     */
    protected abstract IModelBean get(int i);

    /**
     * "cache.count" and, per model, its key, modification time and file size.
     */
    public synchronized IPropertyList getStatus() {
        ConfigProperties ret = new ConfigProperties();
        int count = size();
        ret.set("cache.count", count);
        for (int i = 0; i < count; i++) {
            String index = Integer.toString(i);
            while (index.length() < 4) {
                index = "0" + index;
            }
            IModelBean model = get(i);
            ret.set("cache[" + index + "].modified", Long.toString(model.getLastModified()));
            ret.set("cache[" + index + "].name", model.getFullName());
        }
        return ret;
    }
}
