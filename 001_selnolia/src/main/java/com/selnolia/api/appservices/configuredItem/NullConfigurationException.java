/*
 * A ConfiguredItemException raised when there is no configuration to store or restore; each of the
 * four constructors passes its message and cause straight to the superclass.
 */
package com.selnolia.api.appservices.configuredItem;

/**
 * Thrown when there is no configuration to store or restore.
 */
public class NullConfigurationException extends ConfiguredItemException {

    public NullConfigurationException() {
        super();
    }

    public NullConfigurationException(String message) {
        super(message);
    }

    public NullConfigurationException(Exception exception) {
        super(exception);
    }

    public NullConfigurationException(String message, Exception exception) {
        super(message, exception);
    }
}
