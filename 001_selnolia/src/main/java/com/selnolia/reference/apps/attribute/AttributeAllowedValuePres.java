package com.selnolia.reference.apps.attribute;

import java.io.Serializable;

/**
 * An allowed value of an attribute as the pages show it: the code stored as the value and the
 * text displayed for it.
 */
public class AttributeAllowedValuePres implements Serializable
{
    private String m_codeValue;
    private String m_displayValue;

    public AttributeAllowedValuePres(String codeValue, String displayValue)
    {
        m_codeValue = codeValue;
        m_displayValue = displayValue;
    }

    public String getCodeValue()
    {
        return m_codeValue;
    }

    public String getDisplayValue()
    {
        return (m_displayValue == null || m_displayValue.length() == 0) ? m_codeValue : m_displayValue;
    }

    public String toString()
    {
        return m_codeValue;
    }
}
