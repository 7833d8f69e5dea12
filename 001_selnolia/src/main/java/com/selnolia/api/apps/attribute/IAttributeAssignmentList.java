package com.selnolia.api.apps.attribute;

import com.selnolia.api.exception.ICCException;

import java.util.List;
import java.util.ListIterator;

/**
 * Attribute values of one entity type, checked against their attribute definitions and saved
 * together.
 */
public interface IAttributeAssignmentList
{
    void add(IAttributeAssignment assignment);

    ListIterator getIterator();

    /** Whether an empty value is accepted (and then removes the stored value). */
    void setAllowNull(boolean allowNull);

    /** The error messages of the values that fail their attribute's rules; empty when all pass. */
    List validate() throws ICCException;

    /** Validates, then stores the valid values; returns the error messages. */
    List save() throws ICCException;

    /** Stores the values for the given entity, whatever entity the assignments name. */
    void save(Object entityKey) throws ICCException;
}
