/*
 * Imports feature types identified by name. create sets defaults (visible, one feature per row,
 * running from now for a hundred years), and fill then overrides them from the element. update
 * applies fill to the found bean. fill turns the FeatureTypeGroup name into a key through
 * getGroupKey, which makes the group when no group has that name, so importing a type can also
 * create its group. delete removes the found type bean.
 */
package com.selnolia.apps.productMgr.dataSynd;

import com.selnolia.api.appservices.productService.IBizFeatureType;
import com.selnolia.api.appservices.productService.util.ProdMgrUtils;
import com.selnolia.bean.simple.FeatureTypeBean;
import com.selnolia.bean.simple.FeatureTypeGroupBean;

import org.w3c.dom.Element;

/**
 * Imports FeatureTypeUpdate / FeatureTypeDelete (Name, Description, FeatureTypeGroup (a group
 * name, made when missing), SequenceID, RowType, UsageFlag, StartDate, EndDate).
 */
public class FeatureTypeImportHandler extends EntityImportHandler
{
    public FeatureTypeImportHandler()
    {
        super("FeatureType");
    }

    protected String getID(Element aElement)
    {
        return value(aElement, "Name");
    }

    protected Object find(Element aElement) throws Exception
    {
        return DataSyndUtil.restoreBy(FeatureTypeBean.class, "Name", getID(aElement));
    }

    protected void create(Element aElement) throws Exception
    {
        FeatureTypeBean ft = (FeatureTypeBean) DataSyndUtil.newBean(FeatureTypeBean.class);
        ft.setName(getID(aElement));
        // Defaults are set first so that the values fill applies from the element replace them.
        ft.setUsageFlag(IBizFeatureType.VISIBLE);
        ft.setRowType(IBizFeatureType.SINGLE_FEATURE_PER_ROW);
        ft.setStartDate(DataSyndUtil.now());
        ft.setEndDate(ImportHandlerAssignedFeatureImpl.farFuture());
        ft.setCreatedBy(DataSyndUtil.getCurrentUserKey());
        ft.setCreateDate(DataSyndUtil.now());
        // Called with bFull false, as in FeatureImportHandler.create.
        fill(ft, aElement, false);
        ft.generateKeys();
        DataSyndUtil.store(ft, getTransaction());
    }

    protected void update(Object aOld, Element aElement, boolean bFull) throws Exception
    {
        FeatureTypeBean ft = (FeatureTypeBean) aOld;
        fill(ft, aElement, bFull);
        DataSyndUtil.store(ft, getTransaction());
    }

    private void fill(FeatureTypeBean ft, Element e, boolean bFull) throws Exception
    {
        if (has(e, "Description", bFull)) {
            ft.setDescription(value(e, "Description"));
        }
        if (has(e, "FeatureTypeGroup", bFull)) {
            // A null group name clears the type's group key, because getGroupKey returns null for
            // it.
            ft.setFeatureTypeGroupKey(getGroupKey(value(e, "FeatureTypeGroup")));
        }
        if (has(e, "SequenceID", bFull)) {
            ft.setSequenceId(DataSyndUtil.toLong(value(e, "SequenceID")));
        }
        if (has(e, "RowType", bFull)) {
            // RowType and UsageFlag go through DataSyndUtil.toLong, like SequenceID above.
            ft.setRowType(DataSyndUtil.toLong(value(e, "RowType")));
        }
        if (has(e, "UsageFlag", bFull)) {
            ft.setUsageFlag(DataSyndUtil.toLong(value(e, "UsageFlag")));
        }
        if (has(e, "StartDate", bFull)) {
            String s = value(e, "StartDate");
            // parseTS gets true for the start date and false for the end date below.
            ft.setStartDate(s == null ? null : ProdMgrUtils.parseTS(true, s));
        }
        if (has(e, "EndDate", bFull)) {
            String s = value(e, "EndDate");
            ft.setEndDate(s == null ? null : ProdMgrUtils.parseTS(false, s));
        }
        // The update stamps are set on every fill, even when no field came from the element.
        ft.setUpdatedBy(DataSyndUtil.getCurrentUserKey());
        ft.setUpdateDate(DataSyndUtil.now());
    }

    /** The key of a feature type group by name (made when missing); null for no name. */
    private Long getGroupKey(String aName) throws Exception
    {
        if (aName == null) {
            return null;
        }
        // Groups are matched by exact name; the first type naming a new group creates it, and
        // later types then find it.
        FeatureTypeGroupBean g = (FeatureTypeGroupBean) DataSyndUtil.restoreBy(FeatureTypeGroupBean.class, "Name", aName);
        if (g == null) {
            g = (FeatureTypeGroupBean) DataSyndUtil.newBean(FeatureTypeGroupBean.class);
            g.setName(aName);
            g.setCreatedBy(DataSyndUtil.getCurrentUserKey());
            g.setCreateDate(DataSyndUtil.now());
            g.generateKeys();
            // A new group gets only its name, creation stamps and keys, and is stored by passing
            // null as the transaction rather than getTransaction().
            DataSyndUtil.store(g, null);
        }
        return g.getFeatureTypeGroupKey();
    }

    protected void delete(Object aOld) throws Exception
    {
        // The type is removed through the import transaction.
        DataSyndUtil.remove((FeatureTypeBean) aOld, getTransaction());
    }
}
