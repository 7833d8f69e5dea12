/*
 * Restores feature type groups for a context and query, in the order set through addSort, and
 * returns them as IBizFeatureTypeGroup elements. cloneDefaultDataContext supplies a context to
 * pass to restore.
 */
package com.selnolia.api.appservices.productService;

import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.dataservices.DataServicesException;
import com.selnolia.api.dataservices.IDsQuery;

import java.util.List;

/**
 * Feature type groups, as IBizFeatureTypeGroup elements.
 */
public interface IBizFeatureTypeGroupList
{
    DataContext cloneDefaultDataContext();

    void addSort(String fieldName, boolean ascending);

    void restore(DataContext context, IDsQuery query) throws DataServicesException;

    List getFeatureTypeGroups();
}
