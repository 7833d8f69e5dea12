package com.selnolia.api.eventbus;

/**
 * Handles the events it is subscribed to (EventBus).
 */
public interface EventConsumer {

  /**
   * @return whether the event was handled
   */
  public boolean handleEvent(SelnoliaEvent event);
}
