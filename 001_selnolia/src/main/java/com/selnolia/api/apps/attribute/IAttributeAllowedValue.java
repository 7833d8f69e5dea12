package com.selnolia.api.apps.attribute;

import com.selnolia.bean.simple.IAccAttribAllowedValues;

/**
 * One allowed value of an attribute. AttributeAllowedValue is the implementation.
 */
public interface IAttributeAllowedValue
{
    IAccAttribAllowedValues getDataBean();

    boolean isInUse();

    void persist() throws AttributeHierarchyAPIException;

    void delete() throws AttributeHierarchyAPIException;
}
