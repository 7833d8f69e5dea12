package com.selnolia.apps.configurator.model;

/**
 * A node of a rule condition: a boolean operator over fragments, or a comparison.
 */
public interface Fragment {

    /**
     * 0 boolean operator, 1 comparison.
     */
    int getType();

    void printData();
}
