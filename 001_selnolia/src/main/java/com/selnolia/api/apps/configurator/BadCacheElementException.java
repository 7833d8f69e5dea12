package com.selnolia.api.apps.configurator;

/**
 * Thrown when a model cannot be put into the model cache.
 */
public class BadCacheElementException extends ConfiguratorException {

    public BadCacheElementException() {
        super();
    }

    public BadCacheElementException(String message) {
        super(message);
    }

    public BadCacheElementException(Exception exception) {
        super(exception);
    }

    public BadCacheElementException(String message, Exception exception) {
        super(message, exception);
    }
}
