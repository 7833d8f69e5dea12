package com.selnolia.api.appservices.configuredItem;

import com.selnolia.api.apps.configurator.ConfiguratorException;

import java.util.List;

/**
 * Compares two bills of material.
 */
public interface IBomComparator {

    /**
     * @return the differences (IBomDifference) ordered by attribute name
     */
    List compare() throws ConfiguratorException;
}
