package com.selnolia.reference.apps.catalog.bean;

import com.selnolia.api.appservices.productService.IBizFeature;

import java.io.Serializable;

/**
 * One feature listed in a cell of the product comparison table (a row of several features per
 * row): its text and sequence.
 */
public class PresFeatureEntryBean implements Serializable, Comparable
{
    private IBizFeature feature;
    private String text;
    private Long sequenceId;

    public PresFeatureEntryBean(IBizFeature aFeature)
    {
        feature = aFeature;
    }

    public IBizFeature getFeature()
    {
        return feature;
    }

    public String getText()
    {
        return text;
    }

    public void setText(String t)
    {
        text = t;
    }

    public Long getSequenceId()
    {
        return sequenceId;
    }

    public void setSequenceId(Long s)
    {
        sequenceId = s;
    }

    /** By sequence, then text. */
    public int compareTo(Object o)
    {
        PresFeatureEntryBean other = (PresFeatureEntryBean) o;
        int c = PresFeatureRowBean.compareLongs(sequenceId, other.sequenceId);
        return (c != 0) ? c : PresFeatureRowBean.compareStrings(text, other.text);
    }
}
