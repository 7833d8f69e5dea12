package com.selnolia.dcm.bizlet;

import java.util.Hashtable;
import java.util.Iterator;

/**
 * Parameters held in a Hashtable of raw values; text values are converted to the type asked for,
 * "name.prop" entries build beans and "name[i]" entries arrays (see AbstractParameterAccessor).
 */
public class HashtableParameterAccessor extends AbstractParameterAccessor {

    protected Hashtable m_hash;

    public HashtableParameterAccessor(Hashtable hash) {
        m_hash = hash;
    }

    public HashtableParameterAccessor() {
        this(new Hashtable());
    }

    /**
     * Adds a raw value; a null value is not kept.
     */
    public void add(String name, Object value) {
        if (value != null) {
            m_hash.put(name, value);
        }
        m_paramNameList = null;
    }

    protected Object getRawValue(String name) {
        return m_hash.get(name);
    }

    protected Iterator getRawParameterNames() {
        return m_hash.keySet().iterator();
    }
}
