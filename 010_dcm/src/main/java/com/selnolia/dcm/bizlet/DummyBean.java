/*
 * Serializable bean with a text Name and a Long Key, taken as the bean parameter of the dummy
 * bizlet's three-parameter dummy1.
 */
package com.selnolia.dcm.bizlet;

import java.io.Serializable;

/**
 * Bean parameter of the dummy bizlet: properties Name and Key.
 */
public class DummyBean implements Serializable {

    protected String m_name;
    protected Long m_key;

    public String getName() {
        return m_name;
    }

    public void setName(String name) {
        m_name = name;
    }

    public Long getKey() {
        return m_key;
    }

    public void setKey(Long key) {
        m_key = key;
    }

    /**
     * Unset fields print as null, e.g. DummyBean[null, null].
     */
    public String toString() {
        return "DummyBean[" + m_name + ", " + m_key + "]";
    }
}
