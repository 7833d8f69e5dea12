/*
 * Groups the rows of one feature type group and keeps the group it was built from. Name and
 * sequence are set separately and decide the order through the row bean's shared comparators.
 */
package com.selnolia.reference.apps.catalog.bean;

import com.selnolia.api.appservices.productService.IBizFeatureTypeGroup;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The rows of one feature type group in the product comparison table. Row sets sort by sequence,
 * then name.
 */
public class PresFeatureRowSetBean implements Serializable, Comparable
{
    private IBizFeatureTypeGroup featureTypeGroup;
    private String name;
    private Long sequenceId;
    private List featureRows = new ArrayList();

    public PresFeatureRowSetBean(IBizFeatureTypeGroup aGroup)
    {
        featureTypeGroup = aGroup;
    }

    public IBizFeatureTypeGroup getFeatureTypeGroup()
    {
        return featureTypeGroup;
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

    /** The rows (PresFeatureRowBean). */
    public List getFeatureRows()
    {
        return featureRows;
    }

    public void setFeatureRows(List l)
    {
        // A null list becomes an empty one, so getFeatureRows never returns null.
        featureRows = (l == null) ? new ArrayList() : l;
    }

    public int compareTo(Object o)
    {
        // Because of the cast, comparing with anything other than a row set throws
        // ClassCastException.
        PresFeatureRowSetBean other = (PresFeatureRowSetBean) o;
        // An unset sequence sorts last; equal sequences fall back to a case-insensitive name
        // comparison, with null names last.
        int c = PresFeatureRowBean.compareLongs(sequenceId, other.sequenceId);
        return (c != 0) ? c : PresFeatureRowBean.compareStrings(name, other.name);
    }
}
