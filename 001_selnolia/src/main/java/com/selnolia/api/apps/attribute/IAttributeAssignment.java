package com.selnolia.api.apps.attribute;

import com.selnolia.api.exception.ICCException;

/**
 * The value of one attribute for one entity (a partner or a user).
 */
public interface IAttributeAssignment
{
    Long getAttributeKey();

    void setAttributeKey(Long attributeKey);

    /** The key of the entity the value belongs to, e.g. a partner key. */
    Object getEntityKey();

    void setEntityKey(Object entityKey);

    String getValue();

    void setValue(String value);

    /** The value as a number, or null when it is empty or not a number. */
    Double getNumericValue();

    /** Removes the stored value of this attribute for this entity. */
    void delete() throws ICCException;
}
