/*
 * Exports one resource type as a ResourceTypeUpdate element. doExport accepts either a loaded
 * IRdResourceType or its key; given a key, it first restores the bean. It then writes, in order,
 * the start element, Name, Description, any additional fields and the end element to the writer of
 * the export context. getEntityKey gives the same key for both forms of input.
 */
package com.selnolia.apps.productMgr.dataSynd;

import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.dataservices.DsQueryOperators;
import com.selnolia.api.dataservices.QueryHelper;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.bean.simple.IRdResourceType;
import com.selnolia.bean.simple.ResourceTypeBean;

import java.io.Writer;

/**
 * Writes a resource type (given by key or as an IRdResourceType):
 * &lt;ResourceTypeUpdate Action="FullUpdateOrInsert"&gt;&lt;Name/&gt;&lt;Description/&gt;&lt;/ResourceTypeUpdate&gt;.
 */
public class ResourceTypeExportHandler extends ExportHandler
{
    public String getEntityNameHandled()
    {
        return "ResourceType";
    }

    public String getUpdateElementName()
    {
        return "ResourceTypeUpdate";
    }

    protected Object getEntityKey(Object aEntity)
    {
        // For a bean this returns its ResourceTypeKey; any other value is taken to be the key
        // already and is returned unchanged.
        return (aEntity instanceof IRdResourceType) ? ((IRdResourceType) aEntity).getResourceTypeKey() : aEntity;
    }

    public boolean doExport(Object aEntity) throws Exception
    {
        IRdResourceType rt;
        if (aEntity instanceof IRdResourceType) {
            rt = (IRdResourceType) aEntity;
        } else {
            ResourceTypeBean bean = (ResourceTypeBean) OMWrapper.getObject(ResourceTypeBean.class);
            DataContext dc = new DataContext();
            // The lookup is an EQUALS match on the key, so at most one row is asked for.
            dc.setMaxResults(1);
            try {
                bean.restore(dc, QueryHelper.newWhereClause("ResourceTypeKey", DsQueryOperators.EQUALS, aEntity));
            } catch (Exception e) {
                return false;
            }
            rt = bean;
        }
        Writer w = getExportContext().getExportWriter();
        w.write(getStartElement());
        writeXML(w, "Name", rt.getName());
        writeXML(w, "Description", rt.getDescription());
        // Any extra fields land after Description and before the end element, so they stay inside
        // the update element.
        exportAdditionalFields(w, rt);
        w.write(getEndElement());
        return true;
    }
}
