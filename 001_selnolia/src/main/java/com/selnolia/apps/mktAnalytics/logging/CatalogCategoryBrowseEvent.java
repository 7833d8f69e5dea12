package com.selnolia.apps.mktAnalytics.logging;

import com.selnolia.api.apps.mktAnalytics.logging.ICatalogCategoryBrowseEvent;
import com.selnolia.api.eventbus.EventProducer;

import java.util.HashMap;

/**
 * A catalog category shown, fired on the event bus under the name CatalogCategoryBrowseEvent (tracking event type 20).
 */
public class CatalogCategoryBrowseEvent extends ApplicationTrackingEvent implements ICatalogCategoryBrowseEvent {

  public static final Long EVENT_TYPE = new Long(20);

  public CatalogCategoryBrowseEvent(EventProducer producer, HashMap trackingEventData) {
    super(producer, trackingEventData);
  }

  @Override
  public Long getEventType() {
    return EVENT_TYPE;
  }

  public String getEventName() {
    return "CatalogCategoryBrowseEvent";
  }
}
