/*
 * A narrower ConfiguredItemException, so handlers of it or of ICCException also catch this
 * exception; each of the four constructors only forwards to the superclass.
 */
package com.selnolia.api.appservices.configuredItem;

/**
 * Thrown when a stored configuration key does not fit.
 */
public class InvalidConfigurationKeyException extends ConfiguredItemException {

    /**
     * To handle it apart from other ConfiguredItemException failures, catch it first.
     */
    public InvalidConfigurationKeyException() {
        super();
    }

    public InvalidConfigurationKeyException(String message) {
        super(message);
    }

    public InvalidConfigurationKeyException(Exception exception) {
        super(exception);
    }

    public InvalidConfigurationKeyException(String message, Exception exception) {
        super(message, exception);
    }
}
