/*
 * Restores display sets, either with the context alone or narrowed by an IDsQuery, and returns
 * them from getCategoryDisplaySets as IBizCategoryDisplaySet elements.
 */
package com.selnolia.api.appservices.productService;

import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.dataservices.DataServicesException;
import com.selnolia.api.dataservices.IDsQuery;

import java.util.List;

/**
 * Display sets, as IBizCategoryDisplaySet elements.
 */
public interface IBizCategoryDisplaySetList
{
    void restore(DataContext context) throws DataServicesException;

    void restore(DataContext context, IDsQuery query) throws DataServicesException;

    List getCategoryDisplaySets();
}
