/*
 * Variant of the assignment list for partners; it reports ORG as its entity type and inherits all
 * other behaviour.
 */
package com.selnolia.apps.attribute.bizAPI;

import com.selnolia.api.apps.attribute.IAttributeAssignmentAPI;

/**
 * Attribute assignments of partners (organizations).
 */
public class PartnerAttributeAssignmentList extends AttributeAssignmentList
{
    public Long getEntityType()
    {
        return IAttributeAssignmentAPI.ORG;
    }
}
