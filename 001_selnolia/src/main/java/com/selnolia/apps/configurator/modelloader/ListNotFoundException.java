package com.selnolia.apps.configurator.modelloader;

import com.selnolia.api.apps.configurator.ConfiguratorException;

/**
 * Thrown when a model refers to a list it does not define.
 */
public class ListNotFoundException extends ConfiguratorException {

    public ListNotFoundException() {
        super();
    }

    public ListNotFoundException(String message) {
        super(message);
    }

    public ListNotFoundException(Exception exception) {
        super(exception);
    }

    public ListNotFoundException(String message, Exception exception) {
        super(message, exception);
    }
}
