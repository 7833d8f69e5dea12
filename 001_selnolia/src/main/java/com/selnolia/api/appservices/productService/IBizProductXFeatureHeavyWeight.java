package com.selnolia.api.appservices.productService;

import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.dataservices.DataServicesException;
import com.selnolia.api.dataservices.IDsQuery;
import com.selnolia.api.dataservices.ITransaction;
import com.selnolia.api.exception.ICCException;

/**
 * The assignment of a feature to a product, with how it was assigned (directly, inherited from a
 * category or aggregated from a child) and, for related items, the relation type.
 */
public interface IBizProductXFeatureHeavyWeight
{
    void setProductID(String productID) throws DataServicesException;

    Long getFeatureKey();

    void setFeatureKey(Long featureKey) throws DataServicesException;

    Long getFeatureTypeKey();

    String getName();

    Long getAssignType();

    void setAssignType(Long assignType) throws DataServicesException;

    void setProductRelationType(Long relationType) throws DataServicesException;

    void setSequenceNumber(Long sequenceNumber) throws DataServicesException;

    void restore(DataContext context, IDsQuery query) throws DataServicesException;

    void insert(ITransaction transaction) throws DataServicesException;

    void persist(DataContext context) throws DataServicesException;

    void delete() throws ICCException;
}
