package com.selnolia.api.apps.pricingMgr;

import com.selnolia.apps.pricingMgr.pricingEngine.bizAPI.PricingEngineInternalException;
import com.selnolia.reference.apps.pricingMgr.pricingEngine.PriceListContext;

import java.sql.Timestamp;
import java.util.Vector;

/**
 * Fills PricingLineItem objects with their primary prices from the price lists of a context.
 */
public interface IPriceRetriever {

  public Vector retrievePrimaryPrices(Vector lineItems, Timestamp selectDate, PriceListContext priceListContext)
      throws PricingEngineInternalException;
}
