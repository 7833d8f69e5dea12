package com.selnolia.api.apps.attribute;

import com.selnolia.api.exception.ICCException;

/**
 * Raised by the attribute hierarchy (attribute groups, attributes and their allowed values).
 */
public class AttributeHierarchyAPIException extends ICCException
{
    public AttributeHierarchyAPIException(String message)
    {
        super(message);
    }

    public AttributeHierarchyAPIException(Exception ex)
    {
        super(ex);
    }
}
