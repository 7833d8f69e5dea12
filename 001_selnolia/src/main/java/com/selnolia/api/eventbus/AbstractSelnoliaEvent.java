package com.selnolia.api.eventbus;

import java.io.Serializable;

/**
 * Base of the events: keeps the producer; the event's name is its class's short name unless a
 * subclass names it otherwise.
 */
public abstract class AbstractSelnoliaEvent implements SelnoliaEvent, Serializable {

  private final transient EventProducer m_source;

  public AbstractSelnoliaEvent(EventProducer source) {
    m_source = source;
  }

  public EventProducer getSource() {
    return m_source;
  }

  public String getEventName() {
    String name = getClass().getName();
    return name.substring(name.lastIndexOf('.') + 1);
  }

  public String toString() {
    return getEventName();
  }
}
