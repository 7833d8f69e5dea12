package com.selnolia.api.appservices.productService;

import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.dataservices.DataServicesException;

import java.util.List;

/**
 * The suppliers of a product, as IBizProductSupplier elements.
 */
public interface IBizProductSupplierList
{
    void restoreByProduct(String productID, DataContext context) throws DataServicesException;

    List getProductSuppliers();
}
