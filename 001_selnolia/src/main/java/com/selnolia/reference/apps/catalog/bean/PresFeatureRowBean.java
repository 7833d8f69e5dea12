/*
 * Holds one row of the comparison table, built from either a feature or a feature type; its cells,
 * sort keys and row type are set afterwards by whatever fills the table. The entry and row-set
 * beans also use its static null-tolerant comparators, so changing them changes the order of all
 * three.
 */
package com.selnolia.reference.apps.catalog.bean;

import com.selnolia.api.appservices.productService.IBizFeature;
import com.selnolia.api.appservices.productService.IBizFeatureType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One row of the product comparison table: a feature (row type SINGLE_FEATURE_PER_ROW: yes/no per
 * product) or a feature type (MULTIPLE_FEATURES_PER_ROW: the features each product has), with one
 * cell per compared product. Rows sort by sequence, then name.
 */
public class PresFeatureRowBean implements Serializable, Comparable
{
    private IBizFeature feature;
    private IBizFeatureType featureType;
    private String name;
    private Long sequenceId;
    private Long rowType;
    /**
     * Never null: the setter replaces null with an empty list, so pages can iterate without
     * checking.
     */
    private List featureCells = new ArrayList();

    public PresFeatureRowBean(IBizFeature aFeature)
    {
        feature = aFeature;
    }

    public PresFeatureRowBean(IBizFeatureType aFeatureType)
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

    public String getName()
    {
        return name;
    }

    public void setName(String n)
    {
        name = n;
    }

    public Long getSequenceId()
    {
        return sequenceId;
    }

    public void setSequenceId(Long s)
    {
        sequenceId = s;
    }

    public Long getRowType()
    {
        return rowType;
    }

    public void setRowType(Long t)
    {
        rowType = t;
    }

    /** The cells (PresFeatureCellBean), one per compared product. */
    public List getFeatureCells()
    {
        return featureCells;
    }

    public void setFeatureCells(List l)
    {
        featureCells = (l == null) ? new ArrayList() : l;
    }

    public int compareTo(Object o)
    {
        PresFeatureRowBean other = (PresFeatureRowBean) o;
        // For example, sequence 2 sorts before an unset sequence; if both are 5, "Audio" comes
        // before "battery" because names are compared ignoring case.
        int c = compareLongs(sequenceId, other.sequenceId);
        return (c != 0) ? c : compareStrings(name, other.name);
    }

    static int compareLongs(Long a, Long b)
    {
        // Null sorts after any value, and two nulls compare equal.
        if (a == null) {
            return (b == null) ? 0 : 1;
        }
        return (b == null) ? -1 : a.compareTo(b);
    }

    static int compareStrings(String a, String b)
    {
        if (a == null) {
            return (b == null) ? 0 : 1;
        }
        // Case is ignored, so "abc" and "ABC" tie and keep their input order under a stable sort.
        return (b == null) ? -1 : a.compareToIgnoreCase(b);
    }
}
