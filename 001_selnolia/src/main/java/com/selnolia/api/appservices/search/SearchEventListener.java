package com.selnolia.api.appservices.search;

/**
 * Told by ConfigurationBroker when the search configuration is reloaded or an index set gets a new
 * active index.
 */
public interface SearchEventListener
{
    public static final int SEARCH_EVENT_TYPE_ACTIVE_INDEX_CHANGED = 1;

    public static final int SEARCH_EVENT_CONFIGURATION_CHANGED = 2;

    /**
     * @param eventType one of the SEARCH_EVENT_* codes
     * @param indexSetName the index set concerned, null for the whole configuration
     */
    void handleSearchEvent(int eventType, String indexSetName);
}
