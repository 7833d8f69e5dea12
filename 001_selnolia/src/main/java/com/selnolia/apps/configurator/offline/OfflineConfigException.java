/*
 * Signals offline configuration failures as a ConfiguratorException. Its four constructors pass
 * the message, the cause, or both straight to the superclass.
 */
package com.selnolia.apps.configurator.offline;

import com.selnolia.api.apps.configurator.ConfiguratorException;

/**
 * Thrown when an offline configuration cannot be written or read.
 */
public class OfflineConfigException extends ConfiguratorException {

    public OfflineConfigException() {
        super();
    }

    public OfflineConfigException(String message) {
        super(message);
    }

    public OfflineConfigException(Exception exception) {
        super(exception);
    }

    public OfflineConfigException(String message, Exception exception) {
        super(message, exception);
    }
}
