/*
 * Maps an entity type constant to a new, empty attribute assignment through one shared instance.
 * AttributeAssignmentListFactory uses it to make the entries of the lists it builds from entity
 * keys.
 */
package com.selnolia.apps.attribute.bizAPI;

import com.selnolia.api.apps.attribute.IAttributeAssignment;
import com.selnolia.api.apps.attribute.IAttributeAssignmentAPI;
import com.selnolia.api.exception.ICCException;

/**
 * Makes the attribute assignment of an entity type: UserAttributeAssignment for
 * IAttributeAssignmentAPI.USER, PartnerAttributeAssignment for ORG.
 */
public class AttributeAssignmentFactory
{
    private static final AttributeAssignmentFactory s_instance = new AttributeAssignmentFactory();

    protected AttributeAssignmentFactory()
    {
    }

    public static AttributeAssignmentFactory getInstance()
    {
        return s_instance;
    }

    public IAttributeAssignment createAssignment(Long type) throws ICCException
    {
        if (IAttributeAssignmentAPI.USER.equals(type)) {
            return new UserAttributeAssignment();
        }
        if (IAttributeAssignmentAPI.ORG.equals(type)) {
            return new PartnerAttributeAssignment();
        }
        // Any other type, null included, is an error and gets no default. equals is called on the
        // constant, so a null type reaches this throw instead of a NullPointerException.
        throw new ICCException("Unknown attribute assignment type " + type);
    }
}
