package com.selnolia.apps.configurator.model;

/**
 * An action of a configurator rule. Types: 0 expansion, 1 message.
 */
public interface ModelAction {

    int getType();

    void printData();
}
