package com.selnolia.api.eventbus;

/**
 * An event fired on the EventBus.
 */
public interface SelnoliaEvent {

  /**
   * The object that fired the event.
   */
  public EventProducer getSource();

  /**
   * The name consumers subscribe to (preference EventBus.&lt;name&gt;).
   */
  public String getEventName();
}
