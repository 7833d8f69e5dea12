/*
 * Keeps values in insertion order, and duplicates are allowed. equals and hashCode look only at
 * the values, not the name. clone gives an independent copy of the list, while getValues hands out
 * the live one.
 */
package com.selnolia.appservices.rulesEngine;

import com.selnolia.api.appservices.rulesEngine.IListType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * A named list of string values. Its text form (toString, setListValue) holds one value per
 * line.
 */
public class ListType implements IListType, Serializable, Cloneable {

    private String m_listName = null;
    private ArrayList m_values = new ArrayList();

    public ListType() {
    }

    public ListType(String listName, String value) {
        m_listName = listName;
        setListValue(value);
    }

    public String getListName() {
        return m_listName;
    }

    public void setListName(String name) {
        m_listName = name;
    }

    /**
     * Each non-blank line, trimmed, becomes one value; a null value leaves the list empty.
     */
    public void setListValue(String value) {
        // The list is cleared first, so each call replaces the values rather than appending to
        // them.
        m_values.clear();
        if (value == null) {
            return;
        }
        // Both characters are delimiters and empty tokens are skipped, so "a\r\n\r\n b \n" yields
        // [a, b].
        StringTokenizer st = new StringTokenizer(value, "\r\n");
        while (st.hasMoreTokens()) {
            String v = st.nextToken().trim();
            if (v.length() > 0) {
                m_values.add(v);
            }
        }
    }

    /**
     * Unlike setListValue, this neither trims nor skips blank or null values.
     */
    public void addListValue(String value) {
        m_values.add(value);
    }

    public void removeListValue(String value) {
        // remove drops one match per call and returns false once none is left, so every copy is
        // removed.
        while (m_values.remove(value)) {
            // every occurrence
        }
    }

    public List getValues() {
        return m_values;
    }

    public void clear() {
        m_values.clear();
    }

    public int size() {
        return m_values.size();
    }

    public Object clone() {
        ListType ret = new ListType();
        ret.m_listName = m_listName;
        ret.m_values = new ArrayList(m_values);
        return ret;
    }

    public boolean equals(Object o) {
        // Lists with different names but the same values in the same order are equal.
        return (o instanceof ListType) && m_values.equals(((ListType) o).m_values);
    }

    public int hashCode() {
        return m_values.hashCode();
    }

    public String toString() {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < m_values.size(); i++) {
            if (i > 0) {
                sb.append("\n");
            }
            sb.append(m_values.get(i));
        }
        return sb.toString();
    }
}
