package com.selnolia.api.appservices.search.searcher;

import com.selnolia.api.appservices.search.SearchTerm;
import com.selnolia.api.appservices.search.SessionContext;
import com.selnolia.api.exception.SelnoliaException;

import org.apache.lucene.search.Hits;

/**
 * Searches the active index of a session's index set with the terms added to it. The hits stay
 * readable until close().
 */
public interface ICmgtSearcher
{
    void init(SessionContext cntx) throws SelnoliaException;

    SessionContext getSessionContext();

    void addSearchTerm(SearchTerm term);

    /** The text the terms search for, as the user typed it. */
    String getSearchTermText();

    Hits search() throws SelnoliaException;

    void close();
}
