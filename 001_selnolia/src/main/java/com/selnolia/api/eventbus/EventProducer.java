package com.selnolia.api.eventbus;

/**
 * Marks the objects that fire events on the EventBus (the source of their events).
 */
public interface EventProducer {
}
