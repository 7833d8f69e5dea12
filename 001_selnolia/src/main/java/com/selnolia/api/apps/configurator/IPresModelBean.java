package com.selnolia.api.apps.configurator;

import com.selnolia.api.exception.SelnoliaException;

/**
 * Read-only view of a configurator model.
 */
public interface IPresModelBean extends IPresItemBean {

    /**
     * The item of that full name, or null.
     */
    IItemBean getObject(String path) throws SelnoliaException;
}
