package com.selnolia.api.apps.configurator;

/**
 * Read-only view of a message raised while configuring.
 */
public interface IPresMessageBean {

    /**
     * 0 suggestion, 1 warning, 2 error.
     */
    int getType();

    String getMessage();

    boolean getIsError();

    IItemBean getContributingItem();

    IItemBean getParentItem();
}
