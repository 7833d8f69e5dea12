/*
 * Declares a list of features filled by one of three restores (a query on the default context, a
 * given context with a query, or one feature type), and then read, replaced, counted or sorted by
 * a numeric sort method.
 */
package com.selnolia.api.appservices.productService;

import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.dataservices.DataServicesException;
import com.selnolia.api.dataservices.IDsQuery;

import java.util.List;

/**
 * Features, as IBizFeature elements.
 */
public interface IBizFeatureList
{
    DataContext cloneDefaultDataContext();

    void addSort(String fieldName, boolean ascending);

    void restore(IDsQuery query) throws DataServicesException;

    void restore(DataContext context, IDsQuery query) throws DataServicesException;

    void restoreByFeatureType(Long featureTypeKey) throws DataServicesException;

    List getFeatures();

    void setFeatures(List features);

    int getFeatureCount();

    void sort(Integer sortMethod);
}
