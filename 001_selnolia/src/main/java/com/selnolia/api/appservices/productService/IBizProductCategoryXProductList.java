package com.selnolia.api.appservices.productService;

import com.selnolia.api.dataservices.DataServicesException;

import java.util.List;

/**
 * The category assignments of a product, as IBizProductCategoryXProduct elements.
 */
public interface IBizProductCategoryXProductList
{
    void restoreByProductID(String productID) throws DataServicesException;

    List getProductCategoryXProducts();

    int getProductCategoryXProductCount();
}
