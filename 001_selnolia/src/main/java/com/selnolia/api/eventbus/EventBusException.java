package com.selnolia.api.eventbus;

import com.selnolia.api.exception.SelnoliaException;

/**
 * Thrown when an event cannot be delivered: a subscribed consumer cannot be created.
 */
public class EventBusException extends SelnoliaException {

  public EventBusException(String message) {
    super(message);
  }

  public EventBusException(String message, Exception e) {
    super(message, e);
  }
}
