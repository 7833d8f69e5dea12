/*
 * Declares a feature type group whose key, name, description and sequence id can be set. Its
 * member feature types are held as a list that can be replaced as a whole or extended one
 * IBizFeatureType at a time.
 */
package com.selnolia.api.appservices.productService;

import com.selnolia.api.dataservices.DataServicesException;

import java.util.List;

/**
 * A group of feature types, shown together in product detail and comparison pages.
 */
public interface IBizFeatureTypeGroup
{
    Long getFeatureTypeGroupKey();

    void setFeatureTypeGroupKey(Long featureTypeGroupKey) throws DataServicesException;

    String getName();

    void setName(String name) throws DataServicesException;

    void setDescription(String description) throws DataServicesException;

    Long getSequenceId();

    void setSequenceId(Long sequenceId) throws DataServicesException;

    List getFeatureTypes();

    void setFeatureTypes(List featureTypes);

    void addFeatureType(IBizFeatureType featureType);
}
