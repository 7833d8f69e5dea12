package com.selnolia.dcm.bizlet;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The input values of a call, by parameter name, in the order added.
 */
public class InputValues implements Serializable {

    private final Map m_values = new LinkedHashMap();

    /**
     * A second value for the same name replaces the first.
     */
    public void addInputValue(String parameterName, InputValue value) {
        m_values.put(parameterName, value);
    }

    public boolean contains(String parameterName) {
        return m_values.containsKey(parameterName);
    }

    public String toString() {
        return m_values.values().toString();
    }
}
