package com.selnolia.api.appservices.trackingService;

/**
 * Records tracking events: events of logged-in users are persisted at once, those of anonymous
 * sessions wait until the user logs in, the session expires or the program shuts down.
 */
public interface ITrackingService {

  public void publishTrackingEvent(ITrackingEvent trackingEvent);

  /** The waiting events of the session now belong to the user and are persisted. */
  public void handleUserLogin(String sessionId, Long userKey);

  /** The waiting events of the session now belong to the user. */
  public void handleIdentitySwitch(String sessionId, Long userKey);

  /** The waiting events of the session are persisted. */
  public void handleExpiredSession(String sessionId);

  /** Persists every waiting event, then stops persisting. */
  public void handleShutdown();
}
