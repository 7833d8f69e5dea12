package com.selnolia.api.appservices.search.searcher;

import com.selnolia.api.appservices.search.SearchResult;
import com.selnolia.api.appservices.search.SearchTerm;
import com.selnolia.api.appservices.search.SessionContext;
import com.selnolia.api.appservices.search.exception.SearchException;
import com.selnolia.api.appservices.search.query.CmgtFilter;
import com.selnolia.api.exception.SelnoliaException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Hits;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.MatchAllDocsQuery;
import org.apache.lucene.search.Query;

/**
 * Searches within the result of an earlier search (the cached filter) with the terms added to it.
 * After a search, getFilter() is the filter of the narrowed result, for the next refine step.
 */
public class FilterSearcher
{
    private final SessionContext m_cntx;
    private CmgtFilter m_filter;
    private final List m_terms = new ArrayList();
    private IndexReader m_reader = null;
    private IndexSearcher m_searcher = null;

    /**
     * @param filter the result of the earlier search, or null for a new search
     */
    public FilterSearcher(SessionContext cntx, CmgtFilter filter)
    {
        m_cntx = cntx;
        m_filter = filter;
    }

    public SessionContext getSessionContext()
    {
        return m_cntx;
    }

    public void addSearchTerm(SearchTerm term)
    {
        m_terms.add(term);
    }

    public CmgtFilter getFilter()
    {
        return m_filter;
    }

    /**
     * @param stopCount the most hits kept
     * @param startFrom the first hit kept
     */
    public SearchResult search(int stopCount, int startFrom) throws SelnoliaException
    {
        BooleanQuery bq = new BooleanQuery();
        boolean positive = false;
        for (int i = 0; i < m_terms.size(); i++)
        {
            SearchTerm t = (SearchTerm) m_terms.get(i);
            Query q = t.getQuery(m_cntx);
            if (q != null)
            {
                bq.add(q, t.getOccur());
                positive |= (t.getOccur() != BooleanClause.Occur.MUST_NOT);
            }
        }
        Query query = bq;
        if (bq.getClauses().length == 0)
        {
            query = new MatchAllDocsQuery();
        }
        else if (!positive)
        {
            bq.add(new MatchAllDocsQuery(), BooleanClause.Occur.MUST);
        }
        try
        {
            if (m_searcher == null)
            {
                m_reader = m_cntx.getIndexSet().getReader(m_cntx);
                m_searcher = new IndexSearcher(m_reader);
            }
            Hits hits = m_searcher.search(query, m_filter);
            m_filter = (m_filter == null) ? new CmgtFilter(query) : m_filter.and(query);
            return new SearchResult(hits, stopCount, startFrom);
        }
        catch (IOException e)
        {
            throw new SearchException("Search failed", e);
        }
    }

    public void close()
    {
        try
        {
            if (m_searcher != null)
            {
                m_searcher.close();
            }
            if (m_reader != null)
            {
                m_reader.close();
            }
        }
        catch (IOException e)
        {
            // nothing more can be done with the index
        }
        m_searcher = null;
        m_reader = null;
    }
}
