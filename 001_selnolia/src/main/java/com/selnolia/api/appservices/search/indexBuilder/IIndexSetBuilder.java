package com.selnolia.api.appservices.search.indexBuilder;

/**
 * Builds all the documents of an index set; it reports how the build went.
 */
public interface IIndexSetBuilder
{
    int getTotalBuilt();

    int getTotalSkipped();

    /** What went wrong, null when nothing did. */
    String getStatusMsg();
}
