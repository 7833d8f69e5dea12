package com.selnolia.api.apps.attribute;

/**
 * A group of the attribute hierarchy (parent type 0). AttributeGroup is the implementation.
 */
public interface IAttributeGroup extends IAttributeParent
{
    /** The names of the groups from the top down to this one, joined by ".". */
    String getPath() throws AttributeHierarchyAPIException;

    IAttributeParent getRootAttributeParent() throws AttributeHierarchyAPIException;
}
