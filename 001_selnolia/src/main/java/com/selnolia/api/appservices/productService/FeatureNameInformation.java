package com.selnolia.api.appservices.productService;

/**
 * Feature and feature type names read from the active search index, for one locale.
 * IndexedFeatureNameInformationCache is the implementation.
 */
public interface FeatureNameInformation
{
}
