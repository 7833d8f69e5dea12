/*
 * Applies ResourceType update and delete elements to stored resource types, matched by Name rather
 * than by a key. find restores by Name, create builds a bean with generated keys, update changes
 * only Description, and delete removes the found bean. All writes go through the import's
 * transaction.
 */
package com.selnolia.apps.productMgr.dataSynd;

import com.selnolia.bean.simple.ResourceTypeBean;

import org.w3c.dom.Element;

/**
 * Imports ResourceTypeUpdate / ResourceTypeDelete (Name, Description).
 */
public class ResourceTypeImportHandler extends EntityImportHandler
{
    public ResourceTypeImportHandler()
    {
        super("ResourceType");
    }

    /**
     * Name is the identity, and update never writes it, so a resource type cannot be renamed
     * through this handler.
     */
    protected String getID(Element aElement)
    {
        return value(aElement, "Name");
    }

    protected Object find(Element aElement) throws Exception
    {
        return DataSyndUtil.restoreBy(ResourceTypeBean.class, "Name", getID(aElement));
    }

    protected void create(Element aElement) throws Exception
    {
        ResourceTypeBean rt = (ResourceTypeBean) DataSyndUtil.newBean(ResourceTypeBean.class);
        rt.setName(getID(aElement));
        rt.setDescription(value(aElement, "Description"));
        // Keys are generated before store so that the new row is saved with its key.
        rt.generateKeys();
        DataSyndUtil.store(rt, getTransaction());
    }

    protected void update(Object aOld, Element aElement, boolean bFull) throws Exception
    {
        ResourceTypeBean rt = (ResourceTypeBean) aOld;
        // bFull is passed through to has(), which decides whether Description is taken from this
        // element.
        if (has(aElement, "Description", bFull)) {
            rt.setDescription(value(aElement, "Description"));
        }
        // The bean is stored even when no field was changed.
        DataSyndUtil.store(rt, getTransaction());
    }

    protected void delete(Object aOld) throws Exception
    {
        DataSyndUtil.remove((ResourceTypeBean) aOld, getTransaction());
    }
}
