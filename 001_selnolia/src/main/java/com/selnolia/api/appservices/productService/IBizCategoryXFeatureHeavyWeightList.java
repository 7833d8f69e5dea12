/*
 * Reads the feature assignments of one category, in the order set through addSort, and returns
 * them as IBizCategoryXFeatureHeavyWeight elements.
 */
package com.selnolia.api.appservices.productService;

import com.selnolia.api.dataservices.DataServicesException;

import java.util.List;

/**
 * The feature assignments of one product category.
 */
public interface IBizCategoryXFeatureHeavyWeightList
{
    void addSort(String fieldName, boolean ascending);

    void restoreByCategoryKey(Long productCategoryKey) throws DataServicesException;

    List getCategoryXFeatureHeavyWeights();
}
