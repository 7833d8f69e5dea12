package com.selnolia.api.apps.mktAnalytics.logging;

/**
 * A catalog category shown (EVENT_DATA: the category key). Made through the object map with
 * (EventProducer, HashMap data).
 */
public interface ICatalogCategoryBrowseEvent extends IApplicationTrackingEvent {
}
