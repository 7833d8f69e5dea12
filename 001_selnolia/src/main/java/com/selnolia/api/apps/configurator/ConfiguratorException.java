/*
 * Common parent of InvalidPathException, ItemNotFoundException and ModelNotFoundException; each
 * constructor passes its message, cause or both unchanged to ICCException.
 */
package com.selnolia.api.apps.configurator;

import com.selnolia.api.exception.ICCException;

/**
 * Failure of the configurator.
 */
public class ConfiguratorException extends ICCException {

    public ConfiguratorException() {
        super();
    }

    public ConfiguratorException(String message) {
        super(message);
    }

    public ConfiguratorException(Exception exception) {
        super(exception);
    }

    public ConfiguratorException(String message, Exception exception) {
        super(message, exception);
    }
}
