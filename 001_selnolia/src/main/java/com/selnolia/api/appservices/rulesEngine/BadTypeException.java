package com.selnolia.api.appservices.rulesEngine;

import com.selnolia.api.exception.SelnoliaException;

/**
 * Thrown when a property's value does not have the asked type.
 */
public class BadTypeException extends SelnoliaException {

    public BadTypeException() {
        super();
    }

    public BadTypeException(String message) {
        super(message);
    }

    public BadTypeException(Exception exception) {
        super(exception);
    }

    public BadTypeException(String message, Exception exception) {
        super(message, exception);
    }
}
