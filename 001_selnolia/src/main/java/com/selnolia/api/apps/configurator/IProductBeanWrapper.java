package com.selnolia.api.apps.configurator;

/**
 * Product data the configurator reads by SKU.
 */
public interface IProductBeanWrapper {

    double getLeadTime(String productID);
}
