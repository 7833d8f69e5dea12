/*
 * Ties a property to a path and a count and forwards name, type, value and doubleValue to that
 * property. Without a property these fall back to null, type 0 and 0.0. The two-argument
 * constructor sets the count to 1, and setters replace the property or count in place.
 */
package com.selnolia.api.appservices.rulesEngine;

import java.io.Serializable;

/**
 * A property at a path in the rules engine state, with a count.
 */
public class RuleEngineStateEntry implements IStateEntry, Serializable {

    private String m_path = null;
    private IProperty m_property = null;
    private int m_count = 1;

    public RuleEngineStateEntry(String path, IProperty property) {
        this(path, property, 1);
    }

    public RuleEngineStateEntry(String path, IProperty property, int count) {
        m_path = path;
        m_property = property;
        m_count = count;
    }

    public String getPath() {
        return m_path;
    }

    public String getName() {
        return m_property == null ? null : m_property.getName();
    }

    /**
     * "path.name", or the name alone when there is no path.
     */
    public String getFullName() {
        // Follows the same rule as RuleEngineState.fullName. With a path but no property the name
        // is null, and the result is "path.null".
        String name = getName();
        if (m_path == null || m_path.length() == 0) {
            return name;
        }
        return m_path + "." + name;
    }

    public IProperty getProperty() {
        return m_property;
    }

    public void setProperty(IProperty property) {
        m_property = property;
    }

    public int getCount() {
        return m_count;
    }

    public void setCount(int count) {
        m_count = count;
    }

    public int getType() {
        return m_property == null ? 0 : m_property.getType();
    }

    public Object getValue() {
        return m_property == null ? null : m_property.getValue();
    }

    /**
     * This keeps an entry usable as an IValue in numeric comparisons even when it has no property.
     */
    public double doubleValue() {
        return m_property == null ? 0.0 : m_property.doubleValue();
    }

    public String toString() {
        return String.valueOf(getValue());
    }
}
