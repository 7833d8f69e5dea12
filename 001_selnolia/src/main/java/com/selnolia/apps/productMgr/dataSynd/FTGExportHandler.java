/*
 * Exports one feature type group. doExport resolves the entity to a group key, loads the
 * FeatureTypeGroupBean and writes its name, description, sequence ID and additional fields inside
 * the update element.
 */
package com.selnolia.apps.productMgr.dataSynd;

import com.selnolia.api.appservices.productService.IBizFeatureTypeGroup;
import com.selnolia.bean.simple.FeatureTypeGroupBean;

import java.io.Writer;

/**
 * Writes a feature type group (an IBizFeatureTypeGroup or its key):
 * &lt;FeatureTypeGroupUpdate&gt; with Name, Description and SequenceID.
 */
public class FTGExportHandler extends ResourceExportHandler
{
    public String getEntityNameHandled()
    {
        return "FeatureTypeGroup";
    }

    public String getUpdateElementName()
    {
        return "FeatureTypeGroupUpdate";
    }

    protected Object getEntityKey(Object aEntity)
    {
        // A business object yields its group key; any other value passes through as the key.
        return (aEntity instanceof IBizFeatureTypeGroup) ? ((IBizFeatureTypeGroup) aEntity).getFeatureTypeGroupKey() : aEntity;
    }

    public boolean doExport(Object aEntity) throws Exception
    {
        FeatureTypeGroupBean g = (FeatureTypeGroupBean) DataSyndUtil.restoreBy(FeatureTypeGroupBean.class, "FeatureTypeGroupKey",
            getEntityKey(aEntity));
        // Returns false without writing when the group is missing or has no name.
        if (g == null || g.getName() == null) {
            return false;
        }
        Writer w = getExportContext().getExportWriter();
        w.write(getStartElement());
        writeXML(w, "Name", g.getName());
        writeXML(w, "Description", g.getDescription());
        writeXML(w, "SequenceID", g.getSequenceId());
        exportAdditionalFields(w, g);
        w.write(getEndElement());
        return true;
    }
}
