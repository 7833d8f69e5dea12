package com.selnolia.api.appservices.rulesEngine;

/**
 * Read-only view of a named, typed property (type codes as in IValue).
 */
public interface IPresProperty {

    String getName();

    int getType();

    Object getValue();
}
