package com.selnolia.apps.attribute.synd;

import java.io.Serializable;

/**
 * A group or attribute of an attribute import that failed: its full name and the reason.
 */
public class AttributeImportError implements Serializable
{
    private String mName;
    private String mMessage;

    public AttributeImportError(String aName, String aMessage)
    {
        mName = aName;
        mMessage = aMessage;
    }

    public String getName()
    {
        return mName;
    }

    public String getMessage()
    {
        return mMessage;
    }

    public String toString()
    {
        return mName + ": " + mMessage;
    }
}
