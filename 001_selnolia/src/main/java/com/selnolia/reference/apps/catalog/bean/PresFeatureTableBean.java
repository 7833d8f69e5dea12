package com.selnolia.reference.apps.catalog.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The feature table of the product comparison page: one row set (PresFeatureRowSetBean) per
 * feature type group.
 */
public class PresFeatureTableBean implements Serializable
{
    private List featureRowSets = new ArrayList();

    public List getFeatureRowSets()
    {
        return featureRowSets;
    }

    public void setFeatureRowSets(List l)
    {
        featureRowSets = (l == null) ? new ArrayList() : l;
    }
}
