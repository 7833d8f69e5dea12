package com.selnolia.api.appservices.configuredItem;

/**
 * One difference between two bills of material of the same model.
 */
public interface IBomDifference {

    /**
     * 0 added, 1 removed, 2 changed.
     */
    int getDifferenceType();

    /**
     * "line full name.attribute".
     */
    String getAttributeName();

    String getOriginalValue();

    String getNewValue();
}
