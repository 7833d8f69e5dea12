package com.selnolia.api.apps.attribute;

/**
 * Restores the attribute parents of one parent type by key.
 */
public interface IAttributeParentFactory
{
    IAttributeParent getAttributeParent(Long key) throws AttributeHierarchyAPIException;
}
