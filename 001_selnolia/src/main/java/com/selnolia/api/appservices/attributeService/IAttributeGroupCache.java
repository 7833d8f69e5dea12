package com.selnolia.api.appservices.attributeService;

/**
 * The attribute groups held in memory by parent key. AttributeGroupCache is the implementation.
 */
public interface IAttributeGroupCache
{
}
