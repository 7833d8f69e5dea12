package com.selnolia.api.appservices.search;

import java.io.IOException;

import org.apache.lucene.document.Document;
import org.apache.lucene.search.Hits;

/**
 * The hits of one search, from the given start position, as far as the stop count allows.
 */
public class SearchResult
{
    private final Hits m_hits;
    private final int m_start;
    private final int m_size;

    /**
     * @param hits the hits in score order
     * @param stopCount the most hits kept, or a negative number for all
     * @param startFrom the first hit kept
     */
    public SearchResult(Hits hits, int stopCount, int startFrom)
    {
        m_hits = hits;
        m_start = Math.max(0, startFrom);
        int available = (hits == null) ? 0 : Math.max(0, hits.length() - m_start);
        m_size = (stopCount < 0) ? available : Math.min(stopCount, available);
    }

    public int getHitSize()
    {
        return m_size;
    }

    public Document getDoc(int i) throws IOException
    {
        check(i);
        return m_hits.doc(m_start + i);
    }

    public float getScore(int i) throws IOException
    {
        check(i);
        return m_hits.score(m_start + i);
    }

    private void check(int i)
    {
        if (i < 0 || i >= m_size)
        {
            throw new IndexOutOfBoundsException("hit " + i + " of " + m_size);
        }
    }
}
