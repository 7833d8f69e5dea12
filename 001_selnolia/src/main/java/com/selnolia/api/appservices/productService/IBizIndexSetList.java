package com.selnolia.api.appservices.productService;

import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.dataservices.DataServicesException;
import com.selnolia.api.dataservices.IDsQuery;
import com.selnolia.api.exception.ICCException;

import java.util.List;

/**
 * Index sets, as IBizIndexSet elements.
 */
public interface IBizIndexSetList
{
    void restore(DataContext context, IDsQuery query) throws DataServicesException;

    List getIndexSets();

    /** The newest valid index set of the given name built on the given server, or null. */
    IBizIndexSet getLatestValidIndexSet(String indexSetName, String serverID) throws ICCException;
}
