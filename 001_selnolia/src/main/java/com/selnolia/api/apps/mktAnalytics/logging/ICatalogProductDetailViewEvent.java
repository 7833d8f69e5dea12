package com.selnolia.api.apps.mktAnalytics.logging;

/**
 * A product's detail page shown (EVENT_DATA: the product id). Made through the object map with
 * (EventProducer, HashMap data).
 */
public interface ICatalogProductDetailViewEvent extends IApplicationTrackingEvent {
}
