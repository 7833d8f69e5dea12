/*
 * Runs a Lucene search over the index of a session context, built only from the search terms added
 * to it. init sets the context and clears the terms, and addSearchTerm collects them. search opens
 * the index reader and searcher on first use, then runs getQuery with getFilter. close releases
 * both, so the next search reopens them. getQuery and getFilter are the hooks a subclass overrides
 * to shape the query or restrict the hits.
 */
package com.selnolia.reference.appservices.productService.search.indexBuilder;

import com.selnolia.api.appservices.search.SearchTerm;
import com.selnolia.api.appservices.search.SessionContext;
import com.selnolia.api.appservices.search.exception.SearchException;
import com.selnolia.api.appservices.search.searcher.ICmgtSearcher;
import com.selnolia.api.exception.SelnoliaException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Filter;
import org.apache.lucene.search.Hits;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.MatchAllDocsQuery;
import org.apache.lucene.search.Query;

/**
 * Searches the session's index with its terms and nothing else. Terms are joined by their
 * conditions; with no term every document is found.
 */
public class PlainSearcher implements ICmgtSearcher
{
    protected SessionContext m_cntx = null;
    /**
     * The added SearchTerm objects in the order they were added; init replaces the list, so terms
     * from an earlier session are dropped.
     */
    protected List m_terms = new ArrayList();
    protected IndexReader m_reader = null;
    protected IndexSearcher m_searcher = null;

    public void init(SessionContext cntx) throws SelnoliaException
    {
        m_cntx = cntx;
        m_terms = new ArrayList();
    }

    public SessionContext getSessionContext()
    {
        return m_cntx;
    }

    public void addSearchTerm(SearchTerm term)
    {
        m_terms.add(term);
    }

    public String getSearchTermText()
    {
        StringBuffer sb = new StringBuffer();
        // Joins the non-empty term texts with single spaces: texts "red", "" and "shoe" give "red
        // shoe".
        for (int i = 0; i < m_terms.size(); i++)
        {
            String t = ((SearchTerm) m_terms.get(i)).getText();
            if (t.length() > 0)
            {
                if (sb.length() > 0)
                {
                    sb.append(' ');
                }
                sb.append(t);
            }
        }
        return sb.toString();
    }

    public Hits search() throws SelnoliaException
    {
        try
        {
            // The reader and searcher are opened once and reused by later searches until close
            // clears them.
            if (m_searcher == null)
            {
                m_reader = m_cntx.getIndexSet().getReader(m_cntx);
                m_searcher = new IndexSearcher(m_reader);
            }
            return m_searcher.search(getQuery(), getFilter());
        }
        catch (IOException e)
        {
            throw new SearchException("Search failed", e);
        }
    }

    /** The query of the terms. */
    protected Query getQuery() throws SelnoliaException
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
                // Records whether any used clause can select documents rather than only exclude
                // them.
                positive |= (t.getOccur() != BooleanClause.Occur.MUST_NOT);
            }
        }
        // If no clause is usable, including when there are no terms, every document matches.
        if (bq.getClauses().length == 0)
        {
            return new MatchAllDocsQuery();
        }
        // A Lucene BooleanQuery made only of MUST_NOT clauses matches nothing, so a required
        // match-all clause gives the exclusions something to subtract from.
        if (!positive)
        {
            bq.add(new MatchAllDocsQuery(), BooleanClause.Occur.MUST);
        }
        return bq;
    }

    /** What every hit must also match; none here. */
    protected Filter getFilter() throws SelnoliaException
    {
        return null;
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
            // the index is no longer used
        }
        // Cleared even when closing failed, so the next search opens a fresh reader.
        m_searcher = null;
        m_reader = null;
    }
}
