/*
 * Parses the Resource children of an entity element into ResourceItem records (type key plus
 * value) and writes them as ResourceBean rows under the entity's resource key. A resource counts
 * as present when an existing IRdResource has the same type key and value. An update stores only
 * the items not yet present, and a full action first removes the present resources that the
 * element does not name. Resource types are looked up by name and created on demand during
 * parsing, so new types can be made even when the update later fails. Deletion matches each given
 * item against the present resources and removes it.
 */
package com.selnolia.apps.productMgr.dataSynd;

import com.selnolia.bean.simple.IRdResource;
import com.selnolia.bean.simple.ResourceBean;
import com.selnolia.bean.simple.ResourceTypeBean;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The resources (images, data sheets ... of a resource key) of an imported entity:
 * &lt;Resource Type="Image"&gt;images/p1.gif&lt;/Resource&gt;. A resource type not known yet is made.
 */
public class ImportHandlerResourceImpl extends ImportHandlerAdapter
{
    /** One resource: its type and value. */
    public static class ResourceItem
    {
        private Long mTypeKey;
        private String mValue;

        public ResourceItem(Long aTypeKey, String aValue)
        {
            mTypeKey = aTypeKey;
            mValue = aValue;
        }

        public Long getTypeKey()
        {
            return mTypeKey;
        }

        public String getValue()
        {
            return mValue;
        }

        /**
         * Equal type key and equal value make a match, and a null value matches only a null value;
         * mTypeKey is dereferenced, so it must not be null.
         */
        boolean matches(IRdResource aResource)
        {
            return mTypeKey.equals(aResource.getResourceTypeKey())
                && (mValue == null ? aResource.getValue() == null : mValue.equals(aResource.getValue()));
        }
    }

    /** The resources (ResourceItem objects) of the Resource children of the element. */
    public Vector parseResourceTypeSelnoliaElement(Element aElement) throws Exception
    {
        Vector result = new Vector();
        for (Node child = aElement.getFirstChild(); child != null; child = child.getNextSibling()) {
            // Only direct Resource children count; other nodes are skipped.
            if (!(child instanceof Element) || !"Resource".equals(child.getNodeName())) {
                continue;
            }
            String type = ((Element) child).getAttribute("Type");
            // DOM returns an empty string for a missing attribute, so the length test is what
            // catches a Resource without Type.
            if (type == null || type.length() == 0) {
                throw new Exception("Resource without Type");
            }
            // The true flag creates an unknown type right away, during parsing; the value may be
            // null when the element has no text.
            result.add(new ResourceItem(getResourceTypeKey(type, true), getTextValue(child)));
        }
        return result;
    }

    /**
     * Adds the resources of the element to the resource key; full actions also remove the
     * resources the element does not name.
     * @param aOldResources the present resources (IRdResource) of the key
     */
    public void handleResourceRelationUpdate(Long aResourceKey, Element aElement, List aOldResources) throws Exception
    {
        String action = aElement.getAttribute("Action");
        boolean full = "FullUpdate".equals(action) || "FullUpdateOrInsert".equals(action);
        Vector items = parseResourceTypeSelnoliaElement(aElement);
        // Without a resource key, an element with no resources is accepted and does nothing, while
        // any resource is an error; parsing has already run, so new types may exist by then.
        if (aResourceKey == null) {
            if (!items.isEmpty()) {
                throw new Exception("The entity has no resource key for its resources");
            }
            return;
        }
        // Works on a copy so the removals below leave the caller's list unchanged.
        List old = aOldResources == null ? new ArrayList() : new ArrayList(aOldResources);
        if (full) {
            for (Iterator it = old.iterator(); it.hasNext();) {
                IRdResource r = (IRdResource) it.next();
                if (find(items, r) == null) {
                    // Present resources must be ResourceBean objects for this cast; the removal
                    // joins the handler's transaction.
                    DataSyndUtil.remove((ResourceBean) r, getTransaction());
                    // Dropping it from the copy keeps the list equal to what remains stored.
                    it.remove();
                }
            }
        }
        for (Iterator it = items.iterator(); it.hasNext();) {
            ResourceItem item = (ResourceItem) it.next();
            boolean present = false;
            for (Iterator oit = old.iterator(); oit.hasNext();) {
                if (item.matches((IRdResource) oit.next())) {
                    present = true;
                    break;
                }
            }
            // An item already present with the same type and value is not stored again.
            if (!present) {
                // A new row under the entity's resource key, stored in the handler's transaction.
                ResourceBean r = (ResourceBean) DataSyndUtil.newBean(ResourceBean.class);
                r.setResourceKey(aResourceKey);
                r.setResourceTypeKey(item.getTypeKey());
                r.setValue(item.getValue());
                DataSyndUtil.store(r, getTransaction());
            }
        }
    }

    /** Removes the resources given from the present ones (IRdResource). */
    public void deleteResources(Vector aResources, List aOldResources) throws Exception
    {
        for (Iterator it = aResources.iterator(); it.hasNext();) {
            ResourceItem item = (ResourceItem) it.next();
            IRdResource found = null;
            // With no present resources, every item fails below.
            if (aOldResources != null) {
                for (Iterator oit = aOldResources.iterator(); oit.hasNext() && found == null;) {
                    IRdResource r = (IRdResource) oit.next();
                    if (item.matches(r)) {
                        found = r;
                    }
                }
            }
            // A missing resource aborts the call; the items before it have already been removed in
            // the transaction.
            if (found == null) {
                throw new Exception("Resource " + item.getValue() + " does not exist");
            }
            DataSyndUtil.remove((ResourceBean) found, getTransaction());
        }
    }

    /** The key of a resource type by name; made when missing and bCreate. */
    public Long getResourceTypeKey(String aName, boolean bCreate) throws Exception
    {
        // Looks the type up by its Name.
        ResourceTypeBean rt = (ResourceTypeBean) DataSyndUtil.restoreBy(ResourceTypeBean.class, "Name", aName);
        if (rt != null) {
            return rt.getResourceTypeKey();
        }
        // Without bCreate, an unknown name is an error.
        if (!bCreate) {
            throw new Exception("Unknown resource type " + aName);
        }
        rt = (ResourceTypeBean) DataSyndUtil.newBean(ResourceTypeBean.class);
        rt.setName(aName);
        rt.setDescription(aName);
        // Keys are generated before storing so the new key can be returned to the caller.
        rt.generateKeys();
        DataSyndUtil.store(rt, null);
        return rt.getResourceTypeKey();
    }

    /**
     * The first parsed item matching the resource, or null when the element does not name it.
     */
    private static ResourceItem find(Vector aItems, IRdResource aResource)
    {
        for (Iterator it = aItems.iterator(); it.hasNext();) {
            ResourceItem item = (ResourceItem) it.next();
            if (item.matches(aResource)) {
                return item;
            }
        }
        return null;
    }
}
