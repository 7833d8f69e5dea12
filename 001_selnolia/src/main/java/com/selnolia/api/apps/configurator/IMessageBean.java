package com.selnolia.api.apps.configurator;

/**
 * A message raised while configuring, numbered by the model that holds it.
 */
public interface IMessageBean extends IPresMessageBean {

    int getMessageId();

    void setMessageId(int id);
}
