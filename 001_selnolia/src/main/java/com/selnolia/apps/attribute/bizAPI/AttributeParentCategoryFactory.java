/*
 * Resolves a key to a category parent by restoring a product category business object looked up by
 * interface name. load is shared with AttributeParentCategory.getChildren, which drops null
 * results, while getAttributeParent turns null into an exception.
 */
package com.selnolia.apps.attribute.bizAPI;

import com.selnolia.api.apps.attribute.AttributeHierarchyAPIException;
import com.selnolia.api.apps.attribute.IAttributeParent;
import com.selnolia.api.apps.attribute.IAttributeParentFactory;
import com.selnolia.api.appservices.productService.IBizProductCategory;
import com.selnolia.api.objmgr.OMWrapper;

/**
 * Attribute parents of type 1: product categories (AttributeParentCategory). No key gives the
 * root category (-1).
 */
public class AttributeParentCategoryFactory implements IAttributeParentFactory
{
    private static final Long ROOT_CATEGORY_KEY = new Long(-1);

    public IAttributeParent getAttributeParent(Long key) throws AttributeHierarchyAPIException
    {
        // A null key is replaced by the root key -1; the error message still shows the key as
        // passed, so a missing root reads "Product category null".
        IAttributeParent parent = load(key == null ? ROOT_CATEGORY_KEY : key);
        if (parent == null) {
            throw new AttributeHierarchyAPIException("Product category " + key + " does not exist");
        }
        return parent;
    }

    static IAttributeParent load(Long key) throws AttributeHierarchyAPIException
    {
        try {
            IBizProductCategory pc = (IBizProductCategory) OMWrapper.getObjectByName(
                "com.selnolia.api.appservices.productService.IBizProductCategory");
            pc.setProductCategoryKey(key);
            // A restore that answers false gives null rather than an exception; any exception
            // thrown along the way is wrapped instead.
            return pc.restoreAndReturnBoolean() ? new AttributeParentCategory(pc) : null;
        } catch (Exception e) {
            throw new AttributeHierarchyAPIException(e);
        }
    }
}
