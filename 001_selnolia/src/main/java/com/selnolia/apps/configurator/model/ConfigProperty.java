package com.selnolia.apps.configurator.model;

import com.selnolia.api.appservices.rulesEngine.RuleEngineProperty;
import com.selnolia.appservices.rulesEngine.ListType;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A property of a configurator item. It remembers the value and type it was made with, which
 * reset() restores. A transient property was added while configuring and is dropped by an
 * item's reset instead.
 */
public class ConfigProperty extends RuleEngineProperty {

    private static final Logger log = LogManager.getLogger(ConfigProperty.class);

    private Object m_defaultValue;
    private int m_defaultType;
    private boolean m_transient = false;
    private String m_scope = null;

    public ConfigProperty(String name, Object value, int type) {
        super(name, value, type);
        m_defaultValue = copyValue(value);
        m_defaultType = type;
    }

    /**
     * List values are copied, so changes to a list do not reach the kept default.
     */
    private static Object copyValue(Object value) {
        if (value instanceof ListType) {
            return ((ListType) value).clone();
        }
        return value;
    }

    public void setTransient() {
        m_transient = true;
    }

    public boolean isTransient() {
        return m_transient;
    }

    public String getScope() {
        return m_scope;
    }

    public void setScope(String scope) {
        m_scope = scope;
    }

    /**
     * Restores the value and type the property was made with.
     */
    public void reset() {
        m_value = copyValue(m_defaultValue);
        m_type = m_defaultType;
    }

    public Object clone() {
        ConfigProperty ret = new ConfigProperty(m_name, copyValue(m_value), m_type);
        ret.m_defaultValue = copyValue(m_defaultValue);
        ret.m_defaultType = m_defaultType;
        ret.m_transient = m_transient;
        ret.m_scope = m_scope;
        return ret;
    }
}
