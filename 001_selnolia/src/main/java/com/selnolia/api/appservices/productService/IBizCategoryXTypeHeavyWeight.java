/*
 * Declares a writable category-to-feature-type assignment: the setters fill the category key, the
 * feature type key and the assign type, and then insert writes the row within the given
 * transaction.
 */
package com.selnolia.api.appservices.productService;

import com.selnolia.api.dataservices.DataServicesException;
import com.selnolia.api.dataservices.ITransaction;

/**
 * The assignment of a feature type to a product category.
 */
public interface IBizCategoryXTypeHeavyWeight
{
    void setProductCategoryKey(Long productCategoryKey) throws DataServicesException;

    void setFeatureTypeKey(Long featureTypeKey) throws DataServicesException;

    void setAssignType(Long assignType) throws DataServicesException;

    void insert(ITransaction transaction) throws DataServicesException;
}
