/*
 * Compares product documents by the rating the given map holds for each document's ID field value,
 * and reverses the order when not ascending.
 */
package com.selnolia.reference.appservices.productService.search.query;

import java.util.Comparator;
import java.util.Map;

import org.apache.lucene.document.Document;

/**
 * Orders product documents by the average review rating of their product (product ID to rating);
 * unrated products count as 0.
 */
public class RatingComparator implements Comparator
{
    private final String m_idField;
    private final boolean m_ascending;
    private final Map m_ratings;

    public RatingComparator(String idField, boolean ascending, Map ratings)
    {
        m_idField = idField;
        m_ascending = ascending;
        m_ratings = ratings;
    }

    /**
     * A null map, a missing ID, or a value whose text does not parse as a double all count as 0;
     * any value type works through its toString.
     */
    private double rating(Document doc)
    {
        Object r = (m_ratings == null) ? null : m_ratings.get(doc.get(m_idField));
        if (r == null)
        {
            return 0;
        }
        try
        {
            return Double.parseDouble(r.toString());
        }
        catch (NumberFormatException e)
        {
            return 0;
        }
    }

    public int compare(Object o1, Object o2)
    {
        int result = Double.compare(rating((Document) o1), rating((Document) o2));
        return m_ascending ? result : -result;
    }
}
