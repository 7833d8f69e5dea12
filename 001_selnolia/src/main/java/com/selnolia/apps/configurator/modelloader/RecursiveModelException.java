/*
 * Exception type for a model that includes itself, extending ConfiguratorException. Each of its
 * four constructors forwards an optional message and cause unchanged to the matching superclass
 * constructor.
 */
package com.selnolia.apps.configurator.modelloader;

import com.selnolia.api.apps.configurator.ConfiguratorException;

/**
 * Thrown when a model includes itself.
 */
public class RecursiveModelException extends ConfiguratorException {

    public RecursiveModelException() {
        super();
    }

    public RecursiveModelException(String message) {
        super(message);
    }

    public RecursiveModelException(Exception exception) {
        super(exception);
    }

    public RecursiveModelException(String message, Exception exception) {
        super(message, exception);
    }
}
