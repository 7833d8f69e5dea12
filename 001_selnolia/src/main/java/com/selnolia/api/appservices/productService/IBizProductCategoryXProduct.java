package com.selnolia.api.appservices.productService;

import com.selnolia.api.dataservices.DataServicesException;
import com.selnolia.api.dataservices.ITransaction;
import com.selnolia.api.exception.ICCException;

/**
 * The assignment of a product to a category.
 */
public interface IBizProductCategoryXProduct
{
    void setProductID(String productID) throws DataServicesException;

    Long getProductCategoryKey();

    void setProductCategoryKey(Long productCategoryKey) throws DataServicesException;

    Long getSequenceId();

    void setSequenceId(Long sequenceId) throws DataServicesException;

    void insert(ITransaction transaction) throws DataServicesException;

    /** Removes the assignment and the features the product inherited from the category. */
    void delete() throws ICCException;

    /** Removes the assignment only. */
    void deleteWithoutFTCleanup() throws ICCException;

    void update(ITransaction transaction) throws DataServicesException;
}
