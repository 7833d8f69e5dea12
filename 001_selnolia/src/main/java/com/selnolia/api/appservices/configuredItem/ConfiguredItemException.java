/*
 * Places configured item failures in the ICCException hierarchy, with four constructors that each
 * pass their arguments straight to the superclass.
 */
package com.selnolia.api.appservices.configuredItem;

import com.selnolia.api.exception.ICCException;

/**
 * Failure reading or storing a configured item.
 */
public class ConfiguredItemException extends ICCException {

    public ConfiguredItemException() {
        super();
    }

    public ConfiguredItemException(String message) {
        super(message);
    }

    /**
     * Takes any Exception as the cause; an Error or other Throwable cannot be wrapped.
     */
    public ConfiguredItemException(Exception exception) {
        super(exception);
    }

    public ConfiguredItemException(String message, Exception exception) {
        super(message, exception);
    }
}
