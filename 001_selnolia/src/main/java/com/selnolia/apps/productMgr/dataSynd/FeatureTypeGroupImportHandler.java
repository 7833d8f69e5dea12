/*
 * Imports feature type groups identified by name alone. find looks the group up by its Name
 * element; create makes a bean with that name and creation stamps. update refills the found bean
 * and delete removes it; all writes go through getTransaction.
 */
package com.selnolia.apps.productMgr.dataSynd;

import com.selnolia.bean.simple.FeatureTypeGroupBean;

import org.w3c.dom.Element;

/**
 * Imports FeatureTypeGroupUpdate / FeatureTypeGroupDelete (Name, Description, SequenceID).
 */
public class FeatureTypeGroupImportHandler extends EntityImportHandler
{
    public FeatureTypeGroupImportHandler()
    {
        super("FeatureTypeGroup");
    }

    protected String getID(Element aElement)
    {
        return value(aElement, "Name");
    }

    protected Object find(Element aElement) throws Exception
    {
        // The lookup uses getID, so the Name element is both the identifier and the search value.
        return DataSyndUtil.restoreBy(FeatureTypeGroupBean.class, "Name", getID(aElement));
    }

    protected void create(Element aElement) throws Exception
    {
        FeatureTypeGroupBean g = (FeatureTypeGroupBean) DataSyndUtil.newBean(FeatureTypeGroupBean.class);
        g.setName(getID(aElement));
        g.setCreatedBy(DataSyndUtil.getCurrentUserKey());
        g.setCreateDate(DataSyndUtil.now());
        // Unlike the feature and feature type handlers, create passes bFull true to fill.
        fill(g, aElement, true);
        g.generateKeys();
        DataSyndUtil.store(g, getTransaction());
    }

    protected void update(Object aOld, Element aElement, boolean bFull) throws Exception
    {
        FeatureTypeGroupBean g = (FeatureTypeGroupBean) aOld;
        fill(g, aElement, bFull);
        DataSyndUtil.store(g, getTransaction());
    }

    private void fill(FeatureTypeGroupBean g, Element e, boolean bFull) throws Exception
    {
        if (has(e, "Description", bFull)) {
            g.setDescription(value(e, "Description"));
        }
        if (has(e, "SequenceID", bFull)) {
            g.setSequenceId(DataSyndUtil.toLong(value(e, "SequenceID")));
        }
        // The update stamps are written on every fill, whether or not Description or SequenceID
        // changed.
        g.setUpdatedBy(DataSyndUtil.getCurrentUserKey());
        g.setUpdateDate(DataSyndUtil.now());
    }

    protected void delete(Object aOld) throws Exception
    {
        DataSyndUtil.remove((FeatureTypeGroupBean) aOld, getTransaction());
    }
}
