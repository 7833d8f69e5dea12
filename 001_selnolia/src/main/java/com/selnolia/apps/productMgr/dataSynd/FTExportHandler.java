/*
 * Exports one feature type as an XML update element. doExport turns the entity into a key with
 * getEntityKey and loads the FeatureTypeBean. It first passes the type's group key to the group
 * handler given to init, then reads the group's name. Last, it writes the type's fields and any
 * additional fields between the start and end elements. With no group handler the group itself is
 * not exported, but its name is still written.
 */
package com.selnolia.apps.productMgr.dataSynd;

import com.selnolia.api.appservices.productService.IBizFeatureType;
import com.selnolia.api.appservices.productService.util.ProdMgrUtils;
import com.selnolia.bean.simple.FeatureTypeBean;
import com.selnolia.bean.simple.FeatureTypeGroupBean;

import java.io.Writer;

/**
 * Writes a feature type (an IBizFeatureType or its key), after its group:
 * &lt;FeatureTypeUpdate&gt; with Name, Description, FeatureTypeGroup (the group's name), SequenceID,
 * RowType, UsageFlag, StartDate and EndDate.
 */
public class FTExportHandler extends ResourceExportHandler
{
    /**
     * Group handler set by init; it may be null, and doExport then skips exporting the group.
     */
    private ExportHandler mFTGHandler;

    public void init(ExportContext aContext, ExportHandler aFTGHandler)
    {
        super.init(aContext);
        mFTGHandler = aFTGHandler;
    }

    public String getEntityNameHandled()
    {
        return "FeatureType";
    }

    public String getUpdateElementName()
    {
        return "FeatureTypeUpdate";
    }

    /**
     * Takes either a business object or a bare key: an IBizFeatureType yields its feature type
     * key, and any other value is used as the key itself.
     */
    protected Object getEntityKey(Object aEntity)
    {
        return (aEntity instanceof IBizFeatureType) ? ((IBizFeatureType) aEntity).getFeatureTypeKey() : aEntity;
    }

    public boolean doExport(Object aEntity) throws Exception
    {
        FeatureTypeBean ft = (FeatureTypeBean) DataSyndUtil.restoreBy(FeatureTypeBean.class, "FeatureTypeKey", getEntityKey(aEntity));
        // A missing or unnamed type returns false and writes nothing, not even its group.
        if (ft == null || ft.getName() == null) {
            return false;
        }
        String groupName = null;
        if (ft.getFeatureTypeGroupKey() != null) {
            if (mFTGHandler != null) {
                // Called before this element's start tag is written, so any output of the group
                // handler comes ahead of it.
                mFTGHandler.Export(ft.getFeatureTypeGroupKey());
            }
            FeatureTypeGroupBean g = (FeatureTypeGroupBean) DataSyndUtil.restoreBy(FeatureTypeGroupBean.class, "FeatureTypeGroupKey",
                ft.getFeatureTypeGroupKey());
            // A group key that no longer resolves leaves the name null, as does a type without a
            // group.
            groupName = g == null ? null : g.getName();
        }
        Writer w = getExportContext().getExportWriter();
        w.write(getStartElement());
        writeXML(w, "Name", ft.getName());
        writeXML(w, "Description", ft.getDescription());
        writeXML(w, "FeatureTypeGroup", groupName);
        writeXML(w, "SequenceID", ft.getSequenceId());
        writeXML(w, "RowType", ft.getRowType());
        writeXML(w, "UsageFlag", ft.getUsageFlag());
        writeXML(w, "StartDate", ProdMgrUtils.formatTS(ft.getStartDate()));
        writeXML(w, "EndDate", ProdMgrUtils.formatTS(ft.getEndDate()));
        exportAdditionalFields(w, ft);
        w.write(getEndElement());
        return true;
    }
}
