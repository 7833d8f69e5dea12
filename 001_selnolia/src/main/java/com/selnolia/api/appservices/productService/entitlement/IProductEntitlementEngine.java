/*
 * Declares the entitlement operations. They filter product lists or product-ID lists for a
 * context, build the data-service query that expresses entitlement, read the entitlement items and
 * assignments a context resolves to, and reload them. The two query methods take either a whole
 * context or items already fetched plus a check date.
 */
package com.selnolia.api.appservices.productService.entitlement;

import com.selnolia.api.dataservices.IDsQuery;
import com.selnolia.api.exception.SelnoliaException;

import java.sql.Timestamp;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Decides which products a partner may see and buy from the product entitlement assignments.
 * ProductEntitlementEngine is the implementation.
 */
public interface IProductEntitlementEngine
{
    List entitleProducts(List aProductIDs, IProductEntitlementContext aContext) throws SelnoliaException;

    List entitleProductIDs(List aProductIDs, IProductEntitlementContext aContext) throws SelnoliaException;

    IDsQuery getProductEntitlementQuery(IProductEntitlementContext aContext) throws SelnoliaException;

    IDsQuery getProductEntitlementQuery(Map productEntitlementItems, Timestamp checkDate) throws SelnoliaException;

    Map getProductEntitlementItems(IProductEntitlementContext aContext) throws SelnoliaException;

    Map getProductEntitlementAssignments(IProductEntitlementContext aContext) throws SelnoliaException;

    void refreshProductEntitlement(boolean initial);

    Date getInitTime();

    Date getLastUpdateTime();
}
