package com.selnolia.apps.mktAnalytics.logging;

import com.selnolia.api.apps.mktAnalytics.logging.ICatalogSearchEvent;
import com.selnolia.api.eventbus.EventProducer;

import java.util.HashMap;

/**
 * A catalog search, fired on the event bus under the name CatalogSearchEvent (tracking event type 10).
 */
public class CatalogSearchEvent extends ApplicationTrackingEvent implements ICatalogSearchEvent {

  public static final Long EVENT_TYPE = new Long(10);

  public CatalogSearchEvent(EventProducer producer, HashMap trackingEventData) {
    super(producer, trackingEventData);
  }

  @Override
  public Long getEventType() {
    return EVENT_TYPE;
  }

  public String getEventName() {
    return "CatalogSearchEvent";
  }
}
