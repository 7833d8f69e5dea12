package com.selnolia.api.appservices.productService;

import com.selnolia.api.dataservices.DataServicesException;
import com.selnolia.api.exception.ICCException;

/**
 * A feature (a value of a feature type) that products and categories are assigned.
 */
public interface IBizFeature
{
    /** UsageFlag of a feature that is shown in the catalog. */
    public static final Long VISIBLE = new Long(1);

    Long getFeatureKey();

    void setFeatureKey(Long featureKey) throws DataServicesException;

    Long getFeatureTypeKey();

    String getName();

    Long getSequenceId();

    Boolean isEffective();

    boolean restoreAndReturnBoolean() throws ICCException;
}
