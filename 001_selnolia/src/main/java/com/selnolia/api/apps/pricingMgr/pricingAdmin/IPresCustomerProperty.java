package com.selnolia.api.apps.pricingMgr.pricingAdmin;

/**
 * A customer attribute as offered to assignment rules.
 */
public interface IPresCustomerProperty {

  public Long getId();

  public String getName();
}
