/*
 * As a ConfiguratorException subtype, it is also caught by handlers of ConfiguratorException or
 * ICCException; each constructor forwards its message, cause or both unchanged.
 */
package com.selnolia.api.apps.configurator;

/**
 * Thrown when a model cannot be found or loaded.
 */
public class ModelNotFoundException extends ConfiguratorException {

    public ModelNotFoundException() {
        super();
    }

    public ModelNotFoundException(String message) {
        super(message);
    }

    public ModelNotFoundException(Exception exception) {
        super(exception);
    }

    public ModelNotFoundException(String message, Exception exception) {
        super(message, exception);
    }
}
