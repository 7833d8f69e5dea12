package com.selnolia.apps.configurator.modelloader;

import com.selnolia.api.apps.configurator.ConfiguratorException;

/**
 * Thrown when a model refers to a property it does not define.
 */
public class PropertyNotFoundException extends ConfiguratorException {

    public PropertyNotFoundException() {
        super();
    }

    public PropertyNotFoundException(String message) {
        super(message);
    }

    public PropertyNotFoundException(Exception exception) {
        super(exception);
    }

    public PropertyNotFoundException(String message, Exception exception) {
        super(message, exception);
    }
}
