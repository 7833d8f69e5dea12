/*
 * Exception type for model parse failures, extending ConfiguratorException. Each of its four
 * constructors passes an optional message and cause to the superclass constructor of the same
 * shape.
 */
package com.selnolia.apps.configurator.modelloader;

import com.selnolia.api.apps.configurator.ConfiguratorException;

/**
 * Thrown when a model file cannot be parsed.
 */
public class ModelParseException extends ConfiguratorException {

    public ModelParseException() {
        super();
    }

    public ModelParseException(String message) {
        super(message);
    }

    public ModelParseException(Exception exception) {
        super(exception);
    }

    public ModelParseException(String message, Exception exception) {
        super(message, exception);
    }
}
