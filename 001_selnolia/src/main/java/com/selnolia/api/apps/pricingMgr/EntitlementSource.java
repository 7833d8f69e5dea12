package com.selnolia.api.apps.pricingMgr;

import java.sql.Timestamp;
import java.util.Vector;

/**
 * A source of product entitlements for the line items of a partner.
 */
public interface EntitlementSource {

  public Vector checkEntitlement(Vector lineItems, Timestamp requestDate, Long partnerKey, Long storeKey)
      throws PricingEngineException;
}
