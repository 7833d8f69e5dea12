/*
 * Variant of the assignment list for users; it reports USER as its entity type and inherits
 * everything else.
 */
package com.selnolia.apps.attribute.bizAPI;

import com.selnolia.api.apps.attribute.IAttributeAssignmentAPI;

/**
 * Attribute assignments of users.
 */
public class UserAttributeAssignmentList extends AttributeAssignmentList
{
    public Long getEntityType()
    {
        return IAttributeAssignmentAPI.USER;
    }
}
