package com.selnolia.api.apps.configurator;

/**
 * Thrown when the model cache holds a model it cannot read.
 */
public class CacheConsistencyException extends ConfiguratorException {

    public CacheConsistencyException() {
        super();
    }

    public CacheConsistencyException(String message) {
        super(message);
    }

    public CacheConsistencyException(Exception exception) {
        super(exception);
    }

    public CacheConsistencyException(String message, Exception exception) {
        super(message, exception);
    }
}
