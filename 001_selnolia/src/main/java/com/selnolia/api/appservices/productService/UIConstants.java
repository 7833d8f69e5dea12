package com.selnolia.api.appservices.productService;

/**
 * Marks the product service's user-interface controllers.
 */
public interface UIConstants
{
}
