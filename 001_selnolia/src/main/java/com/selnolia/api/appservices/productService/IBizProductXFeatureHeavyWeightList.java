package com.selnolia.api.appservices.productService;

import com.selnolia.api.dataservices.DataServicesException;

import java.util.List;

/**
 * The feature assignments of one product, as IBizProductXFeatureHeavyWeight elements.
 */
public interface IBizProductXFeatureHeavyWeightList
{
    void addSort(String fieldName, boolean ascending);

    void restoreByProductKey(String productID) throws DataServicesException;

    List getProductXFeatureHeavyWeights();
}
