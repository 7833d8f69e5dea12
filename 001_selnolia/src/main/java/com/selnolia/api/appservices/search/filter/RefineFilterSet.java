package com.selnolia.api.appservices.search.filter;

import com.selnolia.api.appservices.search.SearchResult;
import com.selnolia.api.appservices.search.exception.SearchException;

import java.util.List;

/**
 * The refine filters of one index field. BaseRefineFilterSet builds them from the index.
 */
public interface RefineFilterSet
{
    String getID();

    /**
     * The filters of the given contexts that the search result has documents in.
     *
     * @param refineLimit the most filters returned, null for all
     * @param onlyResolved true to leave out filters whose documents cannot be told apart
     */
    List getRefineFilters(List sourceFilters, SearchResult result, Integer refineLimit, Boolean onlyResolved)
        throws SearchException;
}
