package com.selnolia.api.appservices.productService;

import com.selnolia.api.dataservices.DataServicesException;

import java.util.List;

/**
 * The feature types assigned to one product category, as IBizCategoryXType elements.
 */
public interface IBizCategoryXTypeList
{
    void restoreByCategoryKey(Long productCategoryKey) throws DataServicesException;

    List getCategoryXTypes();
}
