package com.selnolia.api.appservices.trackingService;

/**
 * Stores tracking events (the tracking service's configuration names the persistors).
 */
public interface IPersistor {

  public void persist(ITrackingEvent event) throws Exception;

  public void persist(ITrackingEvent[] eventList) throws Exception;
}
