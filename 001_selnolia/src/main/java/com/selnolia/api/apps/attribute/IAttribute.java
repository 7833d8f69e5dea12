package com.selnolia.api.apps.attribute;

import com.selnolia.bean.simple.IAccAttribDefn;

import java.util.ArrayList;

/**
 * An attribute definition: its type (string or numeric), allowed values and numeric range, and
 * the group it belongs to. Attribute is the implementation.
 */
public interface IAttribute
{
    IAccAttribDefn getDataBean();

    /** The path of the attribute's group and the attribute's name, joined by ".". */
    String getPath() throws AttributeHierarchyAPIException;

    boolean isStringType();

    boolean isNumericType();

    boolean hasAllowedValues();

    ArrayList getAllowedValues();

    ArrayList getNumericAllowedValues();

    String getNumericRangeDisplay();

    boolean isValidNumericValue(Double value);

    boolean isInUse();

    boolean okToDelete();

    void persist() throws AttributeHierarchyAPIException;

    void delete() throws AttributeHierarchyAPIException;

    /** Deletes; with checkError true it first refuses an attribute that is not okToDelete. */
    void delete(boolean checkError) throws AttributeHierarchyAPIException;
}
