/*
 * Imports features identified by the pair of feature type name and feature name. getID builds the
 * identifier, and find resolves the type name to a key and looks the feature up within that type.
 * create and update both go through fill, and delete removes the found bean; all writes use
 * getTransaction. Resolving the type throws when no type has the given name, so an unknown type
 * fails the element instead of being made.
 */
package com.selnolia.apps.productMgr.dataSynd;

import com.selnolia.api.appservices.productService.IBizFeature;
import com.selnolia.api.appservices.productService.util.ProdMgrUtils;
import com.selnolia.bean.simple.FeatureBean;
import com.selnolia.bean.simple.FeatureTypeBean;

import org.w3c.dom.Element;

/**
 * Imports FeatureUpdate / FeatureDelete: a feature is known by its Name within its
 * FeatureTypeName (which must exist); fields Description, SequenceID, UsageFlag,
 * FeatureMetaType, StartDate, EndDate.
 */
public class FeatureImportHandler extends EntityImportHandler
{
    public FeatureImportHandler()
    {
        super("Feature");
    }

    protected String getID(Element aElement)
    {
        String type = value(aElement, "FeatureTypeName");
        String name = value(aElement, "Name");
        // With both parts the ID reads like "Colour/Red"; if either is missing, only the name,
        // possibly null, is returned.
        return (type == null || name == null) ? name : type + "/" + name;
    }

    private Long getTypeKey(Element aElement) throws Exception
    {
        String type = value(aElement, "FeatureTypeName");
        FeatureTypeBean ft = (FeatureTypeBean) DataSyndUtil.restoreBy(FeatureTypeBean.class, "Name", type);
        if (ft == null) {
            // Unlike the assigned-feature import, no feature type is created here; the element
            // fails instead.
            throw new Exception("Unknown feature type " + type);
        }
        return ft.getFeatureTypeKey();
    }

    protected Object find(Element aElement) throws Exception
    {
        return DataSyndUtil.restoreBy(FeatureBean.class, "FeatureTypeKey", getTypeKey(aElement), "Name", value(aElement, "Name"));
    }

    protected void create(Element aElement) throws Exception
    {
        FeatureBean f = (FeatureBean) DataSyndUtil.newBean(FeatureBean.class);
        // The type is resolved again here, so create also fails for an unknown type.
        f.setFeatureTypeKey(getTypeKey(aElement));
        f.setName(value(aElement, "Name"));
        // Defaults come before fill, so fields the element sets replace them: visible, starting
        // now, ending a hundred years ahead.
        f.setUsageFlag(IBizFeature.VISIBLE);
        f.setStartDate(DataSyndUtil.now());
        f.setEndDate(ImportHandlerAssignedFeatureImpl.farFuture());
        f.setCreatedBy(DataSyndUtil.getCurrentUserKey());
        f.setCreateDate(DataSyndUtil.now());
        // Called with bFull false; FeatureTypeGroupImportHandler.create passes true instead.
        fill(f, aElement, false);
        // Keys are generated after all fields are set and before the bean is stored.
        f.generateKeys();
        DataSyndUtil.store(f, getTransaction());
    }

    protected void update(Object aOld, Element aElement, boolean bFull) throws Exception
    {
        FeatureBean f = (FeatureBean) aOld;
        fill(f, aElement, bFull);
        DataSyndUtil.store(f, getTransaction());
    }

    private void fill(FeatureBean f, Element e, boolean bFull) throws Exception
    {
        // Each field is written only when has(e, name, bFull) allows it; numbers go through
        // DataSyndUtil.toLong, and an absent date value sets the date to null.
        if (has(e, "Description", bFull)) {
            f.setDescription(value(e, "Description"));
        }
        if (has(e, "SequenceID", bFull)) {
            f.setSequenceId(DataSyndUtil.toLong(value(e, "SequenceID")));
        }
        if (has(e, "UsageFlag", bFull)) {
            f.setUsageFlag(DataSyndUtil.toLong(value(e, "UsageFlag")));
        }
        if (has(e, "FeatureMetaType", bFull)) {
            f.setFeatureMetaType(DataSyndUtil.toLong(value(e, "FeatureMetaType")));
        }
        if (has(e, "StartDate", bFull)) {
            String s = value(e, "StartDate");
            // parseTS gets true for the start date here and false for the end date below.
            f.setStartDate(s == null ? null : ProdMgrUtils.parseTS(true, s));
        }
        if (has(e, "EndDate", bFull)) {
            String s = value(e, "EndDate");
            f.setEndDate(s == null ? null : ProdMgrUtils.parseTS(false, s));
        }
        // The update stamps are set on every fill, even when no other field changed.
        f.setUpdatedBy(DataSyndUtil.getCurrentUserKey());
        f.setUpdateDate(DataSyndUtil.now());
    }

    protected void delete(Object aOld) throws Exception
    {
        DataSyndUtil.remove((FeatureBean) aOld, getTransaction());
    }
}
