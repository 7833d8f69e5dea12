package com.selnolia.api.apps.attribute;

import java.util.ArrayList;

/**
 * A node of the attribute hierarchy that attributes and child nodes hang under. The parent type
 * picks the factory that restores such nodes (AttributeHierarchyAPI.getFactory).
 */
public interface IAttributeParent
{
    Long getAttributeParentId();

    Long getAttributeParentType();

    String getName();

    void setName(String name);

    String getDescription();

    void setDescription(String description);

    /** The attributes directly under this node, as IAttribute elements. */
    ArrayList getAttributes() throws AttributeHierarchyAPIException;

    /** The child nodes, as IAttributeParent elements. */
    ArrayList getChildren() throws AttributeHierarchyAPIException;

    /** True when neither this node nor anything under it is in use. */
    boolean okToDelete();

    void persist() throws AttributeHierarchyAPIException;

    void delete() throws AttributeHierarchyAPIException;
}
