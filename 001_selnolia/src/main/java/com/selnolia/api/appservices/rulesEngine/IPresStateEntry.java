package com.selnolia.api.appservices.rulesEngine;

/**
 * Read-only view of one state entry: a property found at a path.
 */
public interface IPresStateEntry {

    String getPath();

    String getName();

    IProperty getProperty();
}
