package com.selnolia.api.apps.configurator;

/**
 * An item that pulls in another model.
 */
public interface ISubAssembly extends IItemBean {

    int getSubassemblyType();

    String getModelName();

    IItemBean getModel() throws ConfiguratorException;
}
