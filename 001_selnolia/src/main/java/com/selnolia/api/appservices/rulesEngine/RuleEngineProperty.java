/*
 * Holds a name, a value and a type code as three separate fields that the setters change one at a
 * time, so nothing checks that the value fits the type. Both doubleValue and toString read only
 * the value. clone gives a shallow copy that shares the value object.
 */
package com.selnolia.api.appservices.rulesEngine;

import java.io.Serializable;

/**
 * A plain named, typed property (type codes as in IValue).
 */
public class RuleEngineProperty implements IProperty, Serializable, Cloneable {

    protected String m_name = null;
    protected Object m_value = null;
    protected int m_type = 0;

    public RuleEngineProperty() {
    }

    public RuleEngineProperty(String name, Object value, int type) {
        m_name = name;
        m_value = value;
        m_type = type;
    }

    public String getName() {
        return m_name;
    }

    public void setName(String name) {
        m_name = name;
    }

    public int getType() {
        return m_type;
    }

    public void setType(int type) {
        m_type = type;
    }

    public Object getValue() {
        return m_value;
    }

    public void setValue(Object value) {
        m_value = value;
    }

    public double doubleValue() {
        return toDouble(m_value);
    }

    /**
     * A number as it is, text parsed as a number, anything else (or unparsable text) 0.
     */
    public static double toDouble(Object value) {
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        if (value instanceof String) {
            try {
                // The trim lets " 2.5 " parse to 2.5. Text such as "abc" throws
                // NumberFormatException and yields 0.0.
                return Double.parseDouble(((String) value).trim());
            } catch (NumberFormatException e) {
                return 0.0;
            }
        }
        return 0.0;
    }

    public Object clone() {
        try {
            // Object.clone makes a shallow copy: the clone shares m_value, so a list value changed
            // through one property is seen through the other.
            return super.clone();
        } catch (CloneNotSupportedException e) {
            // Not reached in practice, because the class implements Cloneable.
            return null;
        }
    }

    public String toString() {
        return String.valueOf(m_value);
    }
}
