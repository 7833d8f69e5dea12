package com.selnolia.appservices.productService.deletionhandlers;

import java.util.List;
import java.util.Map;

/**
 * An application's say on deleting products: for each product (IBizProduct) of the list, its
 * IProductDeleteResponse. ProductDeletionHandlersManager asks every configured handler.
 */
public interface IProductDeletionAppHandler
{
    void setHandlerAppName(String name);

    /** Product bean to its IProductDeleteResponse. */
    Map isDeletable(List productBeanList);
}
