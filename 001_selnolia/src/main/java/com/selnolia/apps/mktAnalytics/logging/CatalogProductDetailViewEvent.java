package com.selnolia.apps.mktAnalytics.logging;

import com.selnolia.api.apps.mktAnalytics.logging.ICatalogProductDetailViewEvent;
import com.selnolia.api.eventbus.EventProducer;

import java.util.HashMap;

/**
 * A product detail page shown, fired on the event bus under the name CatalogProductDetailViewEvent (tracking event type 30).
 */
public class CatalogProductDetailViewEvent extends ApplicationTrackingEvent implements ICatalogProductDetailViewEvent {

  public static final Long EVENT_TYPE = new Long(30);

  public CatalogProductDetailViewEvent(EventProducer producer, HashMap trackingEventData) {
    super(producer, trackingEventData);
  }

  @Override
  public Long getEventType() {
    return EVENT_TYPE;
  }

  public String getEventName() {
    return "CatalogProductDetailViewEvent";
  }
}
