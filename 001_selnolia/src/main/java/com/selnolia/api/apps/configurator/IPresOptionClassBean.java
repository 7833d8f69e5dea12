package com.selnolia.api.apps.configurator;

/**
 * Read-only view of an option class.
 */
public interface IPresOptionClassBean extends IPresItemBean {

    String getControlName();

    String getDescription();

    String getIconGraphic();

    long getStartDate();

    long getEndDate();
}
