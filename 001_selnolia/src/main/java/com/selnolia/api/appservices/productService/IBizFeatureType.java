package com.selnolia.api.appservices.productService;

import com.selnolia.api.dataservices.DataServicesException;
import com.selnolia.api.exception.ICCException;

import java.util.List;

/**
 * A feature type (an attribute of products such as "Colour") with its features.
 */
public interface IBizFeatureType
{
    /** UsageFlag of a feature type that is shown in the catalog. */
    public static final Long VISIBLE = new Long(1);

    /** RowType codes: how the comparison table lays out the features of the type. */
    public static final Long SINGLE_FEATURE_PER_ROW = new Long(0);
    public static final Long MULTIPLE_FEATURES_PER_ROW = new Long(1);

    Long getFeatureTypeKey();

    void setFeatureTypeKey(Long featureTypeKey) throws DataServicesException;

    Long getFeatureTypeGroupKey();

    String getName();

    Long getSequenceId();

    Long getRowType();

    List getFeatures();

    void setFeatures(List features);

    void sortFeatures(Integer sortMethod);

    Boolean isEffective();

    boolean restoreAndReturnBoolean() throws ICCException;
}
