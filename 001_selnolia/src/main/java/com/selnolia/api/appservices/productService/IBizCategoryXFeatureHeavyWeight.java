/*
 * Declares a writable category-to-feature assignment: the setters fill the category key, the
 * feature key and the assign type, and then insert writes the row within the given transaction.
 */
package com.selnolia.api.appservices.productService;

import com.selnolia.api.dataservices.DataServicesException;
import com.selnolia.api.dataservices.ITransaction;

/**
 * The assignment of a feature to a product category.
 */
public interface IBizCategoryXFeatureHeavyWeight
{
    void setProductCategoryKey(Long productCategoryKey) throws DataServicesException;

    Long getFeatureKey();

    void setFeatureKey(Long featureKey) throws DataServicesException;

    void setAssignType(Long assignType) throws DataServicesException;

    void insert(ITransaction transaction) throws DataServicesException;
}
