package com.selnolia.api.appservices.configuredItem;

/**
 * A message of a bill of material: text, type ("suggest", "warning" or "error") and the full
 * name of the item it is about.
 */
public interface IMessage {

    String getMessage();

    String getType();

    String getName();
}
