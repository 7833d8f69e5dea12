package com.selnolia.apps.attribute.bizAPI;

import com.selnolia.api.apps.attribute.AttributeHierarchyAPIException;
import com.selnolia.api.apps.attribute.IAttributeParent;
import com.selnolia.api.apps.attribute.IAttributeParentFactory;

/**
 * Attribute parents of type 0: attribute groups. No key (or the root key -1) gives the root
 * group, made on first use.
 */
public class AttributeParentAttribGroupFactory implements IAttributeParentFactory
{
    public IAttributeParent getAttributeParent(Long key) throws AttributeHierarchyAPIException
    {
        if (key == null || key.longValue() < 0) {
            return new AttributeGroup().getRootAttributeParent();
        }
        AttributeGroup group = new AttributeGroup(key);
        if (group.getAttribGroupBean() == null || group.getAttribGroupBean().getAttributeGroupKey() == null) {
            throw new AttributeHierarchyAPIException("Attribute group " + key + " does not exist");
        }
        return group;
    }
}
