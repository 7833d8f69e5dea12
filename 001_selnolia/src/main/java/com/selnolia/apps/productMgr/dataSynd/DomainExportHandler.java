/*
 * Writes a classification domain's name as a DomainUpdate element. The name comes from an
 * IBizDomain directly, or from the ClassificationDomain row restored by the key it was given.
 */
package com.selnolia.apps.productMgr.dataSynd;

import com.selnolia.api.appservices.productService.IBizDomain;
import com.selnolia.bean.simple.ClassificationDomainBean;

import java.io.Writer;

/**
 * Writes a classification domain (an IBizDomain or its key):
 * &lt;DomainUpdate Action="FullUpdateOrInsert"&gt;&lt;Name/&gt;&lt;/DomainUpdate&gt;.
 */
public class DomainExportHandler extends ExportHandler
{
    public String getEntityNameHandled()
    {
        return "Domain";
    }

    public String getUpdateElementName()
    {
        return "DomainUpdate";
    }

    /**
     * A bean and its bare key give the same value, so base Export writes a domain once, whichever
     * form it arrives in.
     */
    protected Object getEntityKey(Object aEntity)
    {
        return (aEntity instanceof IBizDomain) ? ((IBizDomain) aEntity).getDomainKey() : aEntity;
    }

    public boolean doExport(Object aEntity) throws Exception
    {
        String name;
        if (aEntity instanceof IBizDomain) {
            name = ((IBizDomain) aEntity).getName();
        } else {
            ClassificationDomainBean d = (ClassificationDomainBean) DataSyndUtil.restoreBy(ClassificationDomainBean.class, "DomainKey", aEntity);
            // An unknown key, or a null name at 449, writes nothing and returns false.
            if (d == null) {
                return false;
            }
            name = d.getName();
        }
        if (name == null) {
            return false;
        }
        Writer w = getExportContext().getExportWriter();
        w.write(getStartElement());
        writeXML(w, "Name", name);
        // The hook gets the entity as it was passed, either a bean or a key.
        exportAdditionalFields(w, aEntity);
        w.write(getEndElement());
        return true;
    }
}
