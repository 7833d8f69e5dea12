package com.selnolia.api.apps.mktAnalytics.logging;

import com.selnolia.api.appservices.trackingService.ITrackingEvent;
import com.selnolia.api.eventbus.SelnoliaEvent;

/**
 * A tracking event the application fires on the event bus (marketing analytics); its handler
 * hands it to the tracking service.
 */
public interface IApplicationTrackingEvent extends ITrackingEvent, SelnoliaEvent {

  /** The user key all anonymous visitors are recorded under. */
  public static final Long ANONYMOUS_USER_PSEUDO_KEY = new Long(-1);

  /** The event data of the key as given (e.g. "EVENT_DATA", "AdvancedSearchTermList"). */
  public Object getTrackingEventDataObject(Object key);
}
