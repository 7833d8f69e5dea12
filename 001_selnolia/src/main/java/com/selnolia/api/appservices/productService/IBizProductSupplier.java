/*
 * Declares the link between a product and one supplier partner: the product ID and partner key are
 * set on it, insert writes it within the caller's transaction, and delete removes it.
 */
package com.selnolia.api.appservices.productService;

import com.selnolia.api.dataservices.DataServicesException;
import com.selnolia.api.dataservices.ITransaction;
import com.selnolia.api.exception.ICCException;

/**
 * A supplier (partner) of a product.
 */
public interface IBizProductSupplier
{
    void setProductID(String productID) throws DataServicesException;

    Long getPartnerKey();

    void setPartnerKey(Long partnerKey) throws DataServicesException;

    void setCreatedBy(Long userKey) throws DataServicesException;

    void setUpdatedBy(Long userKey) throws DataServicesException;

    void insert(ITransaction transaction) throws DataServicesException;

    void delete() throws ICCException;
}
