/*
 * Holds feature types that are either restored for a context and query or added one at a time.
 * containsElement tests membership by feature type key, and sort reorders the types by a numeric
 * sort method.
 */
package com.selnolia.api.appservices.productService;

import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.dataservices.DataServicesException;
import com.selnolia.api.dataservices.IDsQuery;

import java.util.List;

/**
 * Feature types, as IBizFeatureType elements.
 */
public interface IBizFeatureTypeList
{
    DataContext cloneDefaultDataContext();

    void addSort(String fieldName, boolean ascending);

    void restore(DataContext context, IDsQuery query) throws DataServicesException;

    List getFeatureTypes();

    void setFeatureTypes(List featureTypes);

    void addFeatureType(IBizFeatureType featureType);

    boolean containsElement(Long featureTypeKey);

    void sort(Integer sortMethod);
}
