package com.selnolia.api.apps.pricingMgr.pricingAdmin;

import com.selnolia.api.exception.ICCException;

import java.util.ArrayList;

/**
 * The customer (user and organization) attributes price list assignment rules can test.
 */
public interface ICustomerAttributes {

  /** @return IPresCustomerProperty objects */
  public ArrayList getCustomerPropertyList() throws ICCException;
}
