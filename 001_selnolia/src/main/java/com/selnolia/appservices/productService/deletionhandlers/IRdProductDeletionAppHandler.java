package com.selnolia.appservices.productService.deletionhandlers;

import java.util.Map;

/**
 * What a deletion handler tells once it has run: its application name and its answers.
 */
public interface IRdProductDeletionAppHandler
{
    String getHandlerAppName();

    Map getResponseMap();
}
