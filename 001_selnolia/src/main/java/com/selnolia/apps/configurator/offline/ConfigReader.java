package com.selnolia.apps.configurator.offline;

import java.util.Collection;

/**
 * Reads the offline configurations saved on this machine.
 */
public abstract class ConfigReader {

    /**
     * The headers (ConfigurationsHeader) of all saved configurations, complete or not.
     */
    public abstract Collection getAllConfigurations();
}
