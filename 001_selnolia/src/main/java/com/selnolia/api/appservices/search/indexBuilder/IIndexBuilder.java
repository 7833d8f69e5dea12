package com.selnolia.api.appservices.search.indexBuilder;

import com.selnolia.api.appservices.search.SessionContext;
import com.selnolia.api.exception.SelnoliaException;

import java.util.List;

import org.apache.lucene.document.Document;

/**
 * Turns one entity (e.g. a product) into an index document. For each entity: reset(),
 * init(entities), build().
 */
public interface IIndexBuilder
{
    void setContext(SessionContext cntx);

    void reset();

    void init(List entities) throws SelnoliaException;

    /** The document, or null when there is nothing to index. */
    Document build() throws SelnoliaException;
}
