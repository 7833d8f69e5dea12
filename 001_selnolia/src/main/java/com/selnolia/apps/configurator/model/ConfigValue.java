/*
 * Holds a value and its type code for use while rules run. Conversion to double is left to
 * RuleEngineProperty.
 */
package com.selnolia.apps.configurator.model;

import com.selnolia.api.appservices.rulesEngine.IValue;
import com.selnolia.api.appservices.rulesEngine.RuleEngineProperty;

import java.io.Serializable;

/**
 * A typed value computed while rules run (type codes as in IValue).
 */
public class ConfigValue implements IValue, Serializable {

    private Object m_value;
    private int m_type;

    public ConfigValue(Object value, int type) {
        m_value = value;
        m_type = type;
    }

    public int getType() {
        return m_type;
    }

    public Object getValue() {
        return m_value;
    }

    public double doubleValue() {
        return RuleEngineProperty.toDouble(m_value);
    }

    public String toString() {
        // A null value prints as "null".
        return String.valueOf(m_value);
    }
}
