package com.selnolia.api.apps.pricingMgr.pricingAdmin;

/**
 * A customer attribute, looked up by its key.
 */
public interface IBizCustomerProperty extends IPresCustomerProperty {
}
