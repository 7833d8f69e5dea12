/*
 * Holds one tracking event whose fields are all set in the constructor; only the session id and
 * the user key have setters, so these two alone can change afterwards. While trackingEventData
 * stays null, every data lookup returns null.
 */
package com.selnolia.api.appservices.trackingService;

import java.util.Date;
import java.util.HashMap;

/**
 * Base of the tracking events: the fields of ITrackingEvent, the event data a map; the time is the
 * creation time of the event.
 */
public abstract class AbstractTrackingEvent implements ITrackingEvent {

  protected Date dateTime;

  protected String sessionId;

  protected Long storeFrontKey;

  protected Long eventType;

  protected Long userKey;

  protected boolean isUserLoggedIn;

  protected HashMap trackingEventData = null;

  public AbstractTrackingEvent(String sessionId, Long storeFrontKey, Long eventType, Long userKey,
      boolean isUserLoggedIn) {
    // The time is stamped once, when the event object is made, and no setter changes it.
    this.dateTime = new Date();
    this.sessionId = sessionId;
    this.storeFrontKey = storeFrontKey;
    this.eventType = eventType;
    this.userKey = userKey;
    this.isUserLoggedIn = isUserLoggedIn;
  }

  public Date getDateTime() {
    return dateTime;
  }

  public Long getEventType() {
    return eventType;
  }

  public Long getStoreFrontKey() {
    return storeFrontKey;
  }

  public String getSessionId() {
    return sessionId;
  }

  /**
   * Lets the event be moved to another session after it was created.
   */
  public void setSessionId(String sessionId) {
    this.sessionId = sessionId;
  }

  public Long getUserKey() {
    return userKey;
  }

  public void setUserKey(Long userKey) {
    this.userKey = userKey;
  }

  public boolean getIsUserLoggedIn() {
    return isUserLoggedIn;
  }

  /**
   * A null map and a missing key both give null; any other value comes back through toString, e.g.
   * a Long 42 becomes "42".
   */
  public String getTrackingEventData(String key) {
    Object value = trackingEventData == null ? null : trackingEventData.get(key);
    return value == null ? null : value.toString();
  }
}
