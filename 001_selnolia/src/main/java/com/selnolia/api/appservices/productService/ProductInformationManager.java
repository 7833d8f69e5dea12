/*
 * Keeps one IndexedProductCategoryCache and one IndexedFeatureNameInformationCache for each
 * locale, built on first request and reused after. Each map has its own lock, so category and
 * feature-name requests do not wait on each other. Each free method clears one map, so the next
 * request for any locale builds a new cache.
 */
package com.selnolia.api.appservices.productService;

import com.selnolia.reference.appservices.productService.IndexedFeatureNameInformationCache;
import com.selnolia.reference.appservices.productService.IndexedProductCategoryCache;

import java.util.HashMap;
import java.util.Map;

/**
 * Hands out the catalog information read from the active search index, one cache per locale,
 * made on first use. The caches are dropped when another index becomes active.
 */
public class ProductInformationManager
{
    private static final Map s_categories = new HashMap();
    private static final Map s_featureNames = new HashMap();

    public static ProductCategoryInformation getCachedProductCategory(String locale) throws ProductServiceException
    {
        synchronized (s_categories)
        {
            // HashMap accepts a null key, so a null locale gets its own cache, separate from "".
            // If the constructor throws, no entry is left behind.
            ProductCategoryInformation info = (ProductCategoryInformation) s_categories.get(locale);
            if (info == null)
            {
                info = new IndexedProductCategoryCache(locale);
                s_categories.put(locale, info);
            }
            return info;
        }
    }

    public static FeatureNameInformation getCachedFeatureNameInformation(String locale) throws ProductServiceException
    {
        synchronized (s_featureNames)
        {
            FeatureNameInformation info = (FeatureNameInformation) s_featureNames.get(locale);
            if (info == null)
            {
                info = new IndexedFeatureNameInformationCache(locale);
                s_featureNames.put(locale, info);
            }
            return info;
        }
    }

    public static void freeProductCategoryCache()
    {
        synchronized (s_categories)
        {
            // Callers still holding an old cache keep using it.
            s_categories.clear();
        }
    }

    public static void freeFeatureNameCache()
    {
        synchronized (s_featureNames)
        {
            s_featureNames.clear();
        }
    }
}
