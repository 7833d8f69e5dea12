package com.selnolia.api.apps.pricingMgr;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Vector;

/**
 * A source of prices: fills a Vector of PricingLineItem objects with the prices of a partner.
 * Vertical market and currency keys are given in that order.
 */
public interface PricingSource {

  public Vector checkPrice(Vector lineItems, Timestamp requestDate, Long partnerKey, Long verticalKey, Long currencyKey)
      throws PricingEngineException;

  public Vector checkPrice(Vector lineItems, Timestamp requestDate, Long partnerKey, Long storeKey, Long verticalKey,
      Long currencyKey, ArrayList assignmentAttributes) throws PricingEngineException;

  public Vector checkPrimaryPrice(Vector lineItems, Timestamp requestDate, Long partnerKey, Long storeKey, Long verticalKey,
      Long currencyKey) throws PricingEngineException;
}
