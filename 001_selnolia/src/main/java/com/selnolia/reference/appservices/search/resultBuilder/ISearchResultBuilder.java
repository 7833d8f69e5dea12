package com.selnolia.reference.appservices.search.resultBuilder;

import com.selnolia.api.appservices.search.SearchResult;
import com.selnolia.api.appservices.search.SessionContext;
import com.selnolia.api.exception.ICCException;

import java.util.List;

/**
 * Turns search hits into the beans of one result page. SearchResultBuilder is the base of the
 * implementations.
 */
public interface ISearchResultBuilder
{
    /** The hit documents kept, in hit order. */
    List preprocess(SearchResult hits, SessionContext cntx) throws java.io.IOException;

    /** The beans of the given page (0 is the first) of the documents. */
    List process(List docs, int pageNum, SessionContext cntx) throws ICCException;
}
