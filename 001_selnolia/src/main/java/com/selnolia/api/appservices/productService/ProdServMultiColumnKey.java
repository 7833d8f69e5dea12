/*
 * Holds a key of several column values in one array, with equality, hashing and text form all
 * taken from the array contents, so equal keys match in hash-based collections.
 */
package com.selnolia.api.appservices.productService;

import java.io.Serializable;
import java.util.Arrays;

/**
 * A primary key of several columns, in column order.
 */
public class ProdServMultiColumnKey implements IProdServKey, Serializable
{
    private Object[] m_values;

    public ProdServMultiColumnKey(Object[] values)
    {
        // The copy keeps later changes to the caller's array from altering the key or its hash;
        // null gives a key of zero columns.
        m_values = (values == null) ? new Object[0] : values.clone();
    }

    public Object getKeyValue(int index)
    {
        return m_values[index];
    }

    /** The number of columns. */
    public int getKeyCount()
    {
        return m_values.length;
    }

    public boolean equals(Object obj)
    {
        return (obj instanceof ProdServMultiColumnKey) && Arrays.equals(m_values, ((ProdServMultiColumnKey) obj).m_values);
    }

    public int hashCode()
    {
        return Arrays.hashCode(m_values);
    }

    public String toString()
    {
        return Arrays.asList(m_values).toString();
    }
}
