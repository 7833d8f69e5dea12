package com.selnolia.api.appservices.productService;

/**
 * A feature type assigned to a product category.
 */
public interface IBizCategoryXType
{
    Long getFeatureTypeKey();
}
