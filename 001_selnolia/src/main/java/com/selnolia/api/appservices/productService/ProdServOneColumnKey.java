/*
 * Holds a key of one String or Long value, possibly null, with equality and hashing taken from
 * that value.
 */
package com.selnolia.api.appservices.productService;

import java.io.Serializable;

/**
 * A primary key of one column.
 */
public class ProdServOneColumnKey implements IProdServKey, Serializable
{
    private Object m_value;

    public ProdServOneColumnKey(String value)
    {
        m_value = value;
    }

    public ProdServOneColumnKey(Long value)
    {
        m_value = value;
    }

    public Object getKeyValue(int index)
    {
        if (index != 0)
        {
            throw new IndexOutOfBoundsException("key has one column, asked for " + index);
        }
        return m_value;
    }

    public boolean equals(Object obj)
    {
        if (!(obj instanceof ProdServOneColumnKey))
        {
            return false;
        }
        Object other = ((ProdServOneColumnKey) obj).m_value;
        // Two null keys are equal, while a String key never equals a Long key, so "5" and 5L
        // differ.
        return (m_value == null) ? (other == null) : m_value.equals(other);
    }

    public int hashCode()
    {
        // Null hashes to 0, in step with equals treating two nulls as equal.
        return (m_value == null) ? 0 : m_value.hashCode();
    }

    public String toString()
    {
        return String.valueOf(m_value);
    }
}
