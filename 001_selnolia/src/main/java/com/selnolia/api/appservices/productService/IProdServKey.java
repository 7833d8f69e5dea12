package com.selnolia.api.appservices.productService;

/**
 * The primary key of a product-service bean: its key values in column order.
 */
public interface IProdServKey
{
    Object getKeyValue(int index);
}
