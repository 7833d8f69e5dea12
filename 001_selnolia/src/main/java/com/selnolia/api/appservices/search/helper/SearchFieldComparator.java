package com.selnolia.api.appservices.search.helper;

import java.util.Comparator;

import org.apache.lucene.document.Document;

/**
 * Orders index documents by the text of one stored field, ignoring case. Documents without the
 * field come first when ascending.
 */
public class SearchFieldComparator implements Comparator
{
    private final String m_field;
    private final boolean m_ascending;

    public SearchFieldComparator(String field, boolean ascending)
    {
        m_field = field;
        m_ascending = ascending;
    }

    public int compare(Object o1, Object o2)
    {
        String v1 = ((Document) o1).get(m_field);
        String v2 = ((Document) o2).get(m_field);
        int result;
        if (v1 == null)
        {
            result = (v2 == null) ? 0 : -1;
        }
        else if (v2 == null)
        {
            result = 1;
        }
        else
        {
            result = v1.compareToIgnoreCase(v2);
        }
        return m_ascending ? result : -result;
    }
}
