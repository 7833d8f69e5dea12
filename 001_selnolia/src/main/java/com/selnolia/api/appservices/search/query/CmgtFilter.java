package com.selnolia.api.appservices.search.query;

import java.io.IOException;
import java.util.BitSet;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Filter;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.QueryWrapperFilter;

/**
 * Restricts a search to the documents an earlier search found, so a refine search narrows the
 * previous result. It keeps the query of that search, not its documents.
 */
public class CmgtFilter extends Filter
{
    private final Query m_query;

    public CmgtFilter(Query query)
    {
        m_query = query;
    }

    public Query getQuery()
    {
        return m_query;
    }

    /** This filter narrowed by one more query. */
    public CmgtFilter and(Query query)
    {
        if (query == null)
        {
            return this;
        }
        BooleanQuery bq = new BooleanQuery();
        bq.add(m_query, BooleanClause.Occur.MUST);
        bq.add(query, BooleanClause.Occur.MUST);
        return new CmgtFilter(bq);
    }

    public BitSet bits(IndexReader reader) throws IOException
    {
        return new QueryWrapperFilter(m_query).bits(reader);
    }
}
