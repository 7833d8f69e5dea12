package com.selnolia.api.apps.configurator;

/**
 * Thrown when a model file name leaves the models folder.
 */
public class InvalidPathException extends ConfiguratorException {

    public InvalidPathException() {
        super();
    }

    public InvalidPathException(String message) {
        super(message);
    }

    public InvalidPathException(Exception exception) {
        super(exception);
    }

    public InvalidPathException(String message, Exception exception) {
        super(message, exception);
    }
}
