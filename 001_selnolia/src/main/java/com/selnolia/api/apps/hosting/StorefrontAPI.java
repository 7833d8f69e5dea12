package com.selnolia.api.apps.hosting;

import com.selnolia.api.apps.commerce.CommerceAPI;
import com.selnolia.api.apps.hosting.orderMgmt.IStorefrontOrderFactory;

/**
 * Entry point of the hosted storefront orders.
 */
public class StorefrontAPI {

  public static IStorefrontOrderFactory getFactory() {
    return (IStorefrontOrderFactory) CommerceAPI.getFactory(110);
  }
}
