package com.selnolia.api.appservices.productService;

import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.dataservices.DataServicesException;
import com.selnolia.api.dataservices.IDsQuery;
import com.selnolia.api.dataservices.ITransaction;

import java.sql.Timestamp;

/**
 * The feature that stands for a related product: its Name is the related product's ID.
 */
public interface IBizRelatedProduct
{
    /** The feature type of every related-item feature. */
    public static final Long RELATED_PRODUCT_FEATURE_TYPE = new Long(-1);

    /** FeatureMetaType of a related-product feature. */
    public static final Long RELATED_PRODUCT_META_TYPE = new Long(1);

    Long getFeatureKey();

    void setFeatureTypeKey(Long featureTypeKey) throws DataServicesException;

    void setName(String name) throws DataServicesException;

    void setDescription(String description) throws DataServicesException;

    void setUsageFlag(Long usageFlag) throws DataServicesException;

    void setFeatureMetaType(Long featureMetaType) throws DataServicesException;

    void setStartDate(Timestamp startDate) throws DataServicesException;

    void setEndDate(Timestamp endDate) throws DataServicesException;

    void insert(ITransaction transaction) throws DataServicesException;

    void restore(DataContext context, IDsQuery query) throws DataServicesException;
}
