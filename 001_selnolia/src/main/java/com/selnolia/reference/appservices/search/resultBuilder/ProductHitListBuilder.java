/*
 * Turns search hits into pages of products in two steps. preprocess reads each hit's product ID
 * from the stored field the index set configures for prodID, falling back to "prod.ID", and drops
 * repeats. process takes one page of those IDs, loads the products with a single query, puts them
 * back in ID order, and records the page count for getPageCount.
 */
package com.selnolia.reference.appservices.search.resultBuilder;

import com.selnolia.api.appservices.productService.IBizProduct;
import com.selnolia.api.appservices.productService.IBizProductList;
import com.selnolia.api.appservices.search.SearchResult;
import com.selnolia.api.appservices.search.SessionContext;
import com.selnolia.api.appservices.search.configuration.SearchFieldConfiguration;
import com.selnolia.api.dataservices.DsQueryOperators;
import com.selnolia.api.dataservices.QueryHelper;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.lucene.document.Document;

/**
 * Turns the hits of a catalog search into pages of products: preprocess gives the product IDs of
 * the hits (stored field of search field prodID), in hit order; process gives the products
 * (IBizProduct) of one page of them, in the same order.
 */
public class ProductHitListBuilder implements ISearchResultBuilder
{
    public static final String PRODUCT_ID_SEARCH_FIELD = "prodID";

    private int m_pageSize;
    /**
     * Stays 0 until process runs, then holds the value from the most recent call.
     */
    private int m_pageCount = 0;

    public ProductHitListBuilder(int aPageSize)
    {
        // Forced to at least 1, so the page-count division in process never divides by zero.
        m_pageSize = Math.max(1, aPageSize);
    }

    public int getPageSize()
    {
        return m_pageSize;
    }

    /** The number of pages of the last process call. */
    public int getPageCount()
    {
        return m_pageCount;
    }

    public List preprocess(SearchResult hits, SessionContext cntx) throws IOException
    {
        List ids = new ArrayList();
        if (hits == null) {
            return ids;
        }
        // Used when the index set has no prodID configuration or reading it throws.
        String field = "prod.ID";
        try {
            SearchFieldConfiguration sfc = cntx.getIndexSet().getSearchFieldConfiguration(PRODUCT_ID_SEARCH_FIELD);
            if (sfc != null) {
                field = sfc.getKey();
            }
        } catch (Exception e) {
            // default field name
        }
        for (int i = 0; i < hits.getHitSize(); i++) {
            Document d = hits.getDoc(i);
            String id = d.get(field);
            // Only the first occurrence is kept: hits with IDs A, B, A give [A, B].
            if (id != null && !ids.contains(id)) {
                ids.add(id);
            }
        }
        return ids;
    }

    public List process(List docs, int pageNum, SessionContext cntx) throws ICCException
    {
        List result = new ArrayList();
        if (docs == null || docs.isEmpty()) {
            m_pageCount = 0;
            return result;
        }
        // Rounds up: 23 IDs with a page size of 10 give (23 + 9) / 10 = 3 pages.
        m_pageCount = (docs.size() + m_pageSize - 1) / m_pageSize;
        // A negative page number is read as page 0; a page past the end returns an empty list, but
        // the page count is still set.
        int from = Math.max(0, pageNum) * m_pageSize;
        if (from >= docs.size()) {
            return result;
        }
        // Copied, so the query below holds its own list and not a view of docs.
        List page = new ArrayList(docs.subList(from, Math.min(docs.size(), from + m_pageSize)));
        IBizProductList list = (IBizProductList) OMWrapper.getObjectByName("com.selnolia.api.appservices.productService.IBizProductList");
        list.restore(QueryHelper.newWhereClause("ProductID", DsQueryOperators.EQUALS, page));
        Map byId = new HashMap();
        for (Iterator it = list.getProducts().iterator(); it.hasNext();) {
            IBizProduct p = (IBizProduct) it.next();
            byId.put(p.getProductID(), p);
        }
        // The query's rows come back in no set order, so the page order is rebuilt from the map;
        // IDs with no product are skipped, so a page can hold fewer than the page size.
        for (Iterator it = page.iterator(); it.hasNext();) {
            Object p = byId.get(it.next());
            if (p != null) {
                result.add(p);
            }
        }
        return result;
    }
}
