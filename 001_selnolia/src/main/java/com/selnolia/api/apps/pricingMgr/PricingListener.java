package com.selnolia.api.apps.pricingMgr;

/**
 * Registered with PriceCheckAPI.registerListener to be told about pricing (for example the
 * currency used).
 */
public interface PricingListener {
}
