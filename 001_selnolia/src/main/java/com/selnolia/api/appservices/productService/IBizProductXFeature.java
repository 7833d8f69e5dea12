package com.selnolia.api.appservices.productService;

/**
 * A feature assigned to a product.
 */
public interface IBizProductXFeature
{
    String getProductID();

    Long getFeatureKey();
}
