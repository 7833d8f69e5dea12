package com.selnolia.api.apps.mktAnalytics.logging;

/**
 * A catalog search (EVENT_DATA: the search text; or AdvancedSearchTermList: the SearchTerms of an
 * advanced search). Made through the object map with (EventProducer, HashMap data).
 */
public interface ICatalogSearchEvent extends IApplicationTrackingEvent {
}
