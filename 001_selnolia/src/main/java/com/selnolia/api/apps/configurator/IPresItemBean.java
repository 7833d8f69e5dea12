package com.selnolia.api.apps.configurator;

/**
 * Read-only view of a configurator model item.
 */
public interface IPresItemBean {

    int getId();

    /**
     * 0 model, 1 option class, 2 option item.
     */
    int getType();

    String getName();

    String getFullName();

    boolean getIsSelected();

    boolean getIsViewable();
}
