/*
 * Exports one feature. doExport loads the FeatureBean by key and asks the feature type handler
 * from init to export the feature's type first. It then loads that type to write its name as
 * FeatureTypeName. Last come the feature's own fields and any additional fields inside the update
 * element.
 */
package com.selnolia.apps.productMgr.dataSynd;

import com.selnolia.api.appservices.productService.IBizFeature;
import com.selnolia.api.appservices.productService.util.ProdMgrUtils;
import com.selnolia.bean.simple.FeatureBean;
import com.selnolia.bean.simple.FeatureTypeBean;

import java.io.Writer;

/**
 * Writes a feature (an IBizFeature or its key), after its feature type: &lt;FeatureUpdate&gt; with
 * Name, FeatureTypeName, Description, SequenceID, UsageFlag, FeatureMetaType, StartDate and
 * EndDate. A feature is known by its name within its feature type.
 */
public class FeatureExportHandler extends ResourceExportHandler
{
    /**
     * Feature type handler set by init; when null, the type is not exported, but its name is still
     * looked up and written.
     */
    private ExportHandler mFTHandler;

    public void init(ExportContext aContext, ExportHandler aFTHandler)
    {
        super.init(aContext);
        mFTHandler = aFTHandler;
    }

    public String getEntityNameHandled()
    {
        return "Feature";
    }

    public String getUpdateElementName()
    {
        return "FeatureUpdate";
    }

    protected Object getEntityKey(Object aEntity)
    {
        return (aEntity instanceof IBizFeature) ? ((IBizFeature) aEntity).getFeatureKey() : aEntity;
    }

    public boolean doExport(Object aEntity) throws Exception
    {
        FeatureBean f = (FeatureBean) DataSyndUtil.restoreBy(FeatureBean.class, "FeatureKey", getEntityKey(aEntity));
        // Missing or unnamed features return false before anything, including their type, is
        // exported.
        if (f == null || f.getName() == null) {
            return false;
        }
        if (mFTHandler != null && f.getFeatureTypeKey() != null) {
            // Runs before this element is started, so any output of the type handler precedes it.
            mFTHandler.Export(f.getFeatureTypeKey());
        }
        // This lookup runs whether or not a type handler exists; a type that cannot be found
        // leaves FeatureTypeName null.
        FeatureTypeBean ft = (FeatureTypeBean) DataSyndUtil.restoreBy(FeatureTypeBean.class, "FeatureTypeKey", f.getFeatureTypeKey());
        Writer w = getExportContext().getExportWriter();
        w.write(getStartElement());
        writeXML(w, "Name", f.getName());
        writeXML(w, "FeatureTypeName", ft == null ? null : ft.getName());
        writeXML(w, "Description", f.getDescription());
        writeXML(w, "SequenceID", f.getSequenceId());
        writeXML(w, "UsageFlag", f.getUsageFlag());
        writeXML(w, "FeatureMetaType", f.getFeatureMetaType());
        writeXML(w, "StartDate", ProdMgrUtils.formatTS(f.getStartDate()));
        writeXML(w, "EndDate", ProdMgrUtils.formatTS(f.getEndDate()));
        exportAdditionalFields(w, f);
        w.write(getEndElement());
        return true;
    }
}
