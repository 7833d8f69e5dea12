package com.selnolia.api.appservices.trackingService;

import java.util.Date;

/**
 * A user activity to be recorded by the tracking service: when, what (event type and its data,
 * "EVENT_DATA"), where (storefront) and who (session, user).
 */
public interface ITrackingEvent {

  public Date getDateTime();

  public Long getEventType();

  public Long getStoreFrontKey();

  public String getSessionId();

  public void setSessionId(String sessionId);

  public Long getUserKey();

  public void setUserKey(Long userKey);

  public boolean getIsUserLoggedIn();

  /**
   * The event data of the key (e.g. "EVENT_DATA") as text; null when there is none.
   */
  public String getTrackingEventData(String key);
}
