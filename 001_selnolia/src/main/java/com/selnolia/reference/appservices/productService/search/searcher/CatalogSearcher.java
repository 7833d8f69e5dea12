package com.selnolia.reference.appservices.productService.search.searcher;

import com.selnolia.api.appservices.search.SearchTerm;
import com.selnolia.api.appservices.search.configuration.SearchFieldConfiguration;
import com.selnolia.api.exception.SelnoliaException;
import com.selnolia.reference.appservices.productService.search.indexBuilder.PlainSearcher;

import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.ConstantScoreQuery;
import org.apache.lucene.search.Filter;
import org.apache.lucene.search.PrefixFilter;
import org.apache.lucene.search.QueryWrapperFilter;

/**
 * Searches the products of the catalog index: only product documents (those with a product ID)
 * are found. With the catalog business logic on, CatalogBizLogic adds the shopper's restrictions
 * when the searcher is set up.
 */
public class CatalogSearcher extends PlainSearcher
{
    protected final boolean m_applyBizLogic;
    protected List m_requiredTerms = new ArrayList();

    public CatalogSearcher(boolean applyBizLogic)
    {
        m_applyBizLogic = applyBizLogic;
    }

    public void init(com.selnolia.api.appservices.search.SessionContext cntx) throws SelnoliaException
    {
        super.init(cntx);
        m_requiredTerms = new ArrayList();
        if (m_applyBizLogic)
        {
            CatalogBizLogic.applyLogic(this);
        }
    }

    /** A restriction every hit must meet, whatever the user's terms. */
    public void addRequiredTerm(SearchTerm term)
    {
        m_requiredTerms.add(term);
    }

    protected Filter getFilter() throws SelnoliaException
    {
        SearchFieldConfiguration id = m_cntx.getIndexSet().getSearchFieldConfiguration("prodID");
        BooleanQuery bq = new BooleanQuery();
        bq.add(new ConstantScoreQuery(new PrefixFilter(new Term(id.getKey(), ""))), BooleanClause.Occur.MUST);
        for (int i = 0; i < m_requiredTerms.size(); i++)
        {
            SearchTerm t = (SearchTerm) m_requiredTerms.get(i);
            org.apache.lucene.search.Query q = t.getQuery(m_cntx);
            if (q != null)
            {
                bq.add(q, BooleanClause.Occur.MUST);
            }
        }
        return new QueryWrapperFilter(bq);
    }
}
