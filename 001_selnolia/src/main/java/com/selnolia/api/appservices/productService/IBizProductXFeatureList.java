/*
 * Declares a list of product-feature assignments that is restored by a query or by product ID,
 * read back as a List, and checked for a given product ID and feature key pair.
 */
package com.selnolia.api.appservices.productService;

import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.dataservices.DataServicesException;
import com.selnolia.api.dataservices.IDsQuery;

import java.util.List;

/**
 * Product feature assignments, as IBizProductXFeature elements.
 */
public interface IBizProductXFeatureList
{
    DataContext cloneDefaultDataContext();

    void restore(DataContext context, IDsQuery query) throws DataServicesException;

    void restoreByProductKey(String productID) throws DataServicesException;

    boolean containsElement(String productID, Long featureKey);

    List getProductXFeatures();
}
