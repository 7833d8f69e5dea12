package com.selnolia.apps.configurator.rules;

import com.selnolia.api.appservices.rulesEngine.IStateEntry;
import com.selnolia.apps.configurator.main.ConfigState;
import com.selnolia.apps.configurator.model.ConfigProperty;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Walks the state entries found for a property, binding each in turn to another name: next()
 * puts a property of the bind name with the entry's value into the state, at the entry's path,
 * in place of the previous binding. The binding is taken out again when the walk ends or
 * release() is called.
 */
public class ForEachIterator implements Iterator {

    private AbstractConfigRule m_rule;
    private ArrayList m_entries;
    private ConfigState m_state;
    private String m_bindProp;
    private String m_searchProp;
    private int m_index = 0;
    private String m_boundName = null;

    public ForEachIterator(AbstractConfigRule rule, ArrayList entries, ConfigState state, String bindProp, String searchProp) {
        m_rule = rule;
        m_entries = entries == null ? new ArrayList() : entries;
        m_state = state;
        m_bindProp = bindProp;
        m_searchProp = searchProp;
    }

    public boolean hasNext() {
        if (m_index < m_entries.size()) {
            return true;
        }
        release();
        return false;
    }

    public Object next() {
        release();
        IStateEntry se = (IStateEntry) m_entries.get(m_index++);
        ConfigProperty binding = new ConfigProperty(m_bindProp, se.getValue(), se.getType());
        String path = se.getPath() == null ? "" : se.getPath();
        m_state.add(path, binding, 1);
        m_boundName = path.length() == 0 ? m_bindProp : path + "." + m_bindProp;
        if (m_state.getLog() != null) {
            m_state.log("        " + m_bindProp + " := " + m_searchProp + " of " + path + " = " + se.getValue());
        }
        return se;
    }

    /**
     * Takes the current binding out of the state.
     */
    public void release() {
        if (m_boundName != null) {
            m_state.remove(m_boundName);
            m_boundName = null;
        }
    }

    public void remove() {
        throw new UnsupportedOperationException();
    }
}
