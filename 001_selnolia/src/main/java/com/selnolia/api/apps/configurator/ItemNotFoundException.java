package com.selnolia.api.apps.configurator;

/**
 * Thrown when a model has no item of the given name.
 */
public class ItemNotFoundException extends ConfiguratorException {

    public ItemNotFoundException() {
        super();
    }

    public ItemNotFoundException(String message) {
        super(message);
    }

    public ItemNotFoundException(Exception exception) {
        super(exception);
    }

    public ItemNotFoundException(String message, Exception exception) {
        super(message, exception);
    }
}
