package com.selnolia.api.dataservices;

import java.io.Serializable;

/**
 * Gives access to the metadata of named fields.
 */
public interface IRdRoot extends Serializable {
    /**
     * This extends Serializable, so implementation fields must be serializable or transient.
     */
    public IMetadata getMetadata(String metaFieldName);
}
