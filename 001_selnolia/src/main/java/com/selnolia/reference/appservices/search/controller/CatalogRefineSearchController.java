/*
 * Drives a catalog product search across requests, choosing the action from OP. A new search
 * ("search") takes the trimmed searchText parameter and caches it in the session. It also builds
 * one required clause that matches the text in the configured ID, name and description fields.
 * "filter" replaces the cached filter, while paging and sorting reuse both cached values. Session
 * contexts come from the index set named in preferences and carry the locale, currency, price
 * lists and a stop count. The page size also comes from preferences, and the refine category comes
 * from the request.
 */
package com.selnolia.reference.appservices.search.controller;

import com.selnolia.api.apps.pricingMgr.APIPriceListAttribute;
import com.selnolia.api.appservices.productService.util.ProdMgrUtils;
import com.selnolia.api.appservices.search.SearchResult;
import com.selnolia.api.appservices.search.SearchTerm;
import com.selnolia.api.appservices.search.SessionContext;
import com.selnolia.api.appservices.search.configuration.SearchFieldConfiguration;
import com.selnolia.api.appservices.search.exception.ConfigurationException;
import com.selnolia.api.appservices.search.query.CmgtFilter;
import com.selnolia.api.appservices.search.searcher.FilterSearcher;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.exception.SelnoliaException;
import com.selnolia.api.preferences.LegacyPreferences;
import com.selnolia.reference.appservices.search.filter.CategoryRefineFilterSet;
import com.selnolia.reference.appservices.search.resultBuilder.ISearchResultBuilder;
import com.selnolia.reference.appservices.search.resultBuilder.ProductHitListBuilder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The catalog search with refinement (message type CatalogRefineSearch): a text search over the
 * products' IDs, names and descriptions (OP=search, searchText), narrowed step by step by category
 * (OP=filter with _search_filter_AssignedPC=&lt;category key path&gt;*, the filter of a refine
 * filter; the previous result is kept in the session), paged (OP=page, currPageNum) and sorted. Request attributes: searchResults (the
 * products, IBizProduct, of the page), totalNumberOfHits, filters (refine filters by set:
 * AssignedPC -&gt; sub-categories with counts), resultBuilder, searchText, refineCategory.
 */
public class CatalogRefineSearchController extends RefineSearchController
{
    private static final Logger log = LogManager.getLogger(CatalogRefineSearchController.class);

    /**
     * Preference naming the index set; a missing or blank value makes createSessionContext throw a
     * ConfigurationException.
     */
    public static final String INDEX_SET_PREFERENCE = "ProductMgr.SearchAdmin.indexSetName";
    /**
     * Session key of the filter from the last search or refine step, reused by paging and sorting.
     */
    public static final String CACHED_FILTER_ATTRIBUTE = "CatalogRefineSearch.filter";
    /**
     * Session key of the last search text; without it only a new search can run.
     */
    public static final String CACHED_TEXT_ATTRIBUTE = "CatalogRefineSearch.searchText";
    public static final String SEARCH_TEXT = "searchText";

    private ProductHitListBuilder m_builder;

    protected boolean isOPSearch() throws SelnoliaException
    {
        return "search".equals(OP);
    }

    /** A new search needs a text; refining, paging and sorting need an earlier search. */
    protected boolean isToInvokeSearcher() throws SelnoliaException
    {
        // A new search with a missing or blank text is not run.
        if (isOPSearch()) {
            String t = request.getParameter(SEARCH_TEXT);
            return t != null && t.trim().length() > 0;
        }
        return session.getAttribute(CACHED_TEXT_ATTRIBUTE) != null;
    }

    protected CmgtFilter getCachedFilter()
    {
        // A new search or the refresh parameter drops the cached filter, so the search starts
        // again from the text.
        if (isNewSearch() || request.getParameter(SEARCH_REFRESH_CACHED_FILTER) != null) {
            return null;
        }
        return (CmgtFilter) session.getAttribute(CACHED_FILTER_ATTRIBUTE);
    }

    protected void setCachedFilter(CmgtFilter aFilter)
    {
        // Only searching and refining store the filter; paging and sorting leave the cached one in
        // place.
        if ("filter".equals(OP) || isNewSearch()) {
            session.setAttribute(CACHED_FILTER_ATTRIBUTE, aFilter);
        }
    }

    private boolean isNewSearch()
    {
        return "search".equals(OP);
    }

    protected FilterSearcher getSearcher(CmgtFilter aFilter) throws SelnoliaException
    {
        String indexSetName = LegacyPreferences.getString(INDEX_SET_PREFERENCE);
        // The preference is trimmed before use; null is passed on, so createSessionContext reports
        // the missing setting.
        SessionContext cntx = createSessionContext(indexSetName == null ? null : indexSetName.trim());
        FilterSearcher searcher = new FilterSearcher(cntx, aFilter);
        String text;
        if (isNewSearch()) {
            // Relies on isToInvokeSearcher having rejected a missing text for a new search.
            text = request.getParameter(SEARCH_TEXT).trim();
            session.setAttribute(CACHED_TEXT_ATTRIBUTE, text);
        } else {
            text = (String) session.getAttribute(CACHED_TEXT_ATTRIBUTE);
        }
        // The text is shown back to the page whether it was given now or taken from the session.
        request.setAttribute(SEARCH_TEXT, text);
        // With a filter, the search narrows the earlier result instead, so the text terms are not
        // added again.
        if (aFilter == null && text != null) {
            SearchTerm clause = new SearchTerm();
            clause.setType(SearchTerm.TYPE_CLAUSE);
            clause.setIsRequired(true);
            String[] fields = { "prodID", "prodName", "prodDesc" };
            for (int i = 0; i < fields.length; i++) {
                SearchFieldConfiguration sfc = cntx.getIndexSet().getSearchFieldConfiguration(fields[i]);
                // Fields absent from the index set configuration are left out of the clause.
                if (sfc == null) {
                    continue;
                }
                SearchTerm t = new SearchTerm();
                t.setType(SearchTerm.TYPE_TERM);
                t.setFieldName(sfc.getKey());
                t.setValue(text);
                t.setNeedParsing(true);
                t.setCondition(SearchTerm.CONDITION_PREFER);
                clause.addTerm(t);
            }
            searcher.addSearchTerm(clause);
        }
        return searcher;
    }

    protected SessionContext createSessionContext(String indexSetName) throws SelnoliaException
    {
        if (indexSetName == null || indexSetName.length() == 0) {
            throw new ConfigurationException("No catalog index set (preference " + INDEX_SET_PREFERENCE + ")");
        }
        SessionContext cntx = new SessionContext(indexSetName);
        cntx.setLocale(getLocale());
        try {
            // Currency and price lists are optional: a failure is only logged at debug level, and
            // the search goes on without them.
            cntx.setCurrency(APIPriceListAttribute.getCurrency(APIPriceListAttribute.getCurrentCurrencyCode()));
            cntx.setPriceListKeys(ProdMgrUtils.getPriceLists());
        } catch (ICCException e) {
            log.debug("No currency or price lists for the search: " + e);
        }
        // The stop count defaults to DEFAULT_SEARCH_STOP_COUNT, and a preference value that is not
        // an integer keeps the default. It is also kept in stopCount, which getRefineFilterSets
        // passes to the category filter set.
        int stop = DEFAULT_SEARCH_STOP_COUNT;
        String s = LegacyPreferences.getProperty("BusinessRule.C3_Advisor.searchStopCount");
        if (s != null) {
            try {
                stop = Integer.parseInt(s.trim());
            } catch (NumberFormatException e) {
                // default
            }
        }
        stopCount = stop;
        cntx.setStopCount(new Long(stop));
        return cntx;
    }

    protected boolean recordSearchEvent(FilterSearcher searcher, SearchResult hits) throws SelnoliaException
    {
        // Only logs the search at debug level and returns true.
        if (log.isDebugEnabled()) {
            log.debug("Catalog refine search " + OP + " \"" + request.getAttribute(SEARCH_TEXT) + "\": "
                + (hits == null ? 0 : hits.getHitSize()) + " hits");
        }
        return true;
    }

    protected ISearchResultBuilder getResultBuilder() throws ICCException
    {
        // Built once per controller instance; the page size is 20 unless the preference holds an
        // integer.
        if (m_builder == null) {
            int pageSize = 20;
            String s = LegacyPreferences.getProperty("BusinessRule.C3_Advisor.searchPageSize");
            if (s != null) {
                try {
                    pageSize = Integer.parseInt(s.trim());
                } catch (NumberFormatException e) {
                    // default
                }
            }
            m_builder = new ProductHitListBuilder(pageSize);
        }
        return m_builder;
    }

    protected List getRefineFilterSets(SessionContext cntx) throws ICCException
    {
        List sets = new ArrayList();
        SearchFieldConfiguration sfc = cntx.getIndexSet().getSearchFieldConfiguration(CategoryRefineFilterSet.SEARCH_FIELD);
        // Without a configured category field, no refine filters are offered.
        if (sfc != null) {
            sets.add(new CategoryRefineFilterSet(sfc.getKey(), getRefineCategory(), stopCount));
        }
        return sets;
    }

    protected List getContextsForRefineFilter(String filterSetId) throws ICCException
    {
        // No extra contexts are used for any refine filter set.
        return new ArrayList();
    }

    protected void populateExtraRefineFilterInfo(String filterSetId, List filters, SessionContext cntx) throws ICCException
    {
        // the refine filters carry their names already
    }

    /**
     * The category refined within: the last key of the key path of parameter
     * _search_filter_AssignedPC ("1/5*" is category 5), or null.
     */
    private Long getRefineCategory()
    {
        // Trace of "1/5*": trimming and dropping the '*' leaves "1/5", and the text after the last
        // '/' is "5", giving 5. A value without '/' is parsed whole, while "1/5/" or "x" gives
        // null.
        String v = request.getParameter(SEARCH_FILTER_PREFIX + CategoryRefineFilterSet.SEARCH_FIELD);
        if (v == null || v.trim().length() == 0) {
            return null;
        }
        v = v.trim();
        if (v.endsWith("*")) {
            v = v.substring(0, v.length() - 1);
        }
        try {
            return new Long(v.substring(v.lastIndexOf('/') + 1));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    protected boolean applyAppLogic(List results, Map refineFilters) throws SelnoliaException
    {
        // The page attributes are set before the parent's logic runs.
        request.setAttribute("searchResults", results);
        request.setAttribute("refineCategory", getRefineCategory());
        if (m_builder != null) {
            // pageCount is set only once getResultBuilder has created the builder.
            request.setAttribute("pageCount", new Integer(m_builder.getPageCount()));
        }
        return super.applyAppLogic(results, refineFilters);
    }

    protected void processPage() throws SelnoliaException, IOException
    {
        try {
            // The controller layer's exception is wrapped in a SelnoliaException.
            callJSP();
        } catch (com.selnolia.dcm.core.ControllerException e) {
            throw new SelnoliaException(e);
        }
    }
}
