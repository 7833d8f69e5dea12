package com.selnolia.reference.apps.catalog.bean;

import com.selnolia.api.appservices.productService.IBizFeature;
import com.selnolia.api.appservices.productService.IBizFeatureType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One cell (one compared product) of a row of the product comparison table: for a row of one
 * feature, whether the product has it; for a row of a feature type, the features of the type the
 * product has (PresFeatureEntryBean).
 */
public class PresFeatureCellBean implements Serializable
{
    private IBizFeature feature;
    private IBizFeatureType featureType;
    private Boolean hasFeature = Boolean.FALSE;
    private List featureEntries = new ArrayList();

    public PresFeatureCellBean(IBizFeature aFeature)
    {
        feature = aFeature;
    }

    public PresFeatureCellBean(IBizFeatureType aFeatureType)
    {
        featureType = aFeatureType;
    }

    public IBizFeature getFeature()
    {
        return feature;
    }

    public IBizFeatureType getFeatureType()
    {
        return featureType;
    }

    public Boolean getHasFeature()
    {
        return hasFeature;
    }

    public void setHasFeature(Boolean b)
    {
        hasFeature = (b == null) ? Boolean.FALSE : b;
    }

    public List getFeatureEntries()
    {
        return featureEntries;
    }

    public void setFeatureEntries(List l)
    {
        featureEntries = (l == null) ? new ArrayList() : l;
    }

    public int getFeatureEntryCount()
    {
        return featureEntries.size();
    }
}
