package com.selnolia.apps.productMgr.dataSynd;

import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.dataservices.DsQueryOperators;
import com.selnolia.api.dataservices.QueryHelper;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.bean.simple.IRdResource;
import com.selnolia.bean.simple.ResourceTypeBean;

import java.io.Writer;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Base of the handlers of entities with resources (images, data sheets ... of a resource key):
 * writes the resources of an entity as &lt;Resource Type="type name"&gt;value&lt;/Resource&gt; and has
 * the resource type handler write the types used.
 */
public abstract class ResourceExportHandler extends ExportHandler
{
    private ExportHandler mResourceTypeHandler;
    private Map mTypeNames = new HashMap();

    public void setResourceTypeHandler(ExportHandler aHandler)
    {
        mResourceTypeHandler = aHandler;
    }

    public ExportHandler getResourceTypeHandler()
    {
        return mResourceTypeHandler;
    }

    /** Has the resource type handler write the types of the resources (IRdResource objects). */
    public void ExportResourceType(List aResources) throws Exception
    {
        if (aResources == null || mResourceTypeHandler == null) {
            return;
        }
        for (Iterator it = aResources.iterator(); it.hasNext();) {
            IRdResource r = (IRdResource) it.next();
            if (r.getResourceTypeKey() != null) {
                mResourceTypeHandler.Export(r.getResourceTypeKey());
            }
        }
    }

    /** Writes the resources (IRdResource objects) of an entity. */
    public void ExportResource(List aResources, Writer aWriter) throws Exception
    {
        if (aResources == null) {
            return;
        }
        for (Iterator it = aResources.iterator(); it.hasNext();) {
            IRdResource r = (IRdResource) it.next();
            String typeName = getResourceTypeName(r.getResourceTypeKey());
            writeXML(aWriter, "Resource", r.getValue(), "Type", typeName);
        }
    }

    /** The name of a resource type, or null. */
    protected String getResourceTypeName(Long aTypeKey) throws Exception
    {
        if (aTypeKey == null) {
            return null;
        }
        if (!mTypeNames.containsKey(aTypeKey)) {
            String name = null;
            ResourceTypeBean rt = (ResourceTypeBean) OMWrapper.getObject(ResourceTypeBean.class);
            DataContext dc = new DataContext();
            dc.setMaxResults(1);
            try {
                rt.restore(dc, QueryHelper.newWhereClause("ResourceTypeKey", DsQueryOperators.EQUALS, aTypeKey));
                name = rt.getName();
            } catch (Exception e) {
                name = null;
            }
            mTypeNames.put(aTypeKey, name);
        }
        return (String) mTypeNames.get(aTypeKey);
    }
}
