/*
 * Mutable bean holding one recorded difference: the attribute name, its original and new value,
 * and a numeric difference type; every field starts at 0 or null and is set through setters.
 */
package com.selnolia.appservices.configuredItem;

import com.selnolia.api.appservices.configuredItem.IBomDifference;

import java.io.Serializable;

/**
 * Concrete implementation of IBomDifference.
 */
public class BomDifference implements IBomDifference, Serializable {

    private int m_differenceType = 0;
    private String m_attributeName = null;
    private String m_originalValue = null;
    private String m_newValue = null;

    public BomDifference() {
    }

    public int getDifferenceType() {
        return m_differenceType;
    }

    public void setDifferenceType(int type) {
        m_differenceType = type;
    }

    public String getAttributeName() {
        return m_attributeName;
    }

    public void setAttributeName(String name) {
        m_attributeName = name;
    }

    public String getOriginalValue() {
        return m_originalValue;
    }

    public void setOriginalValue(String value) {
        m_originalValue = value;
    }

    public String getNewValue() {
        return m_newValue;
    }

    public void setNewValue(String value) {
        m_newValue = value;
    }

    /**
     * Reads, for example, 'color [2] red -> blue'; unset fields print as null.
     */
    public String toString() {
        return m_attributeName + " [" + m_differenceType + "] " + m_originalValue + " -> " + m_newValue;
    }
}
