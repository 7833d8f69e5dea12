package com.selnolia.api.apps.pricingMgr;

import com.selnolia.bean.simple.PriceLineDataBean;
import com.selnolia.bean.simple.PriceLineOnlyBean;

/**
 * Decides which of two prices is preferred: a positive result prefers the second argument over
 * the first, 0 means equal, a negative result keeps the first.
 */
public interface IPriceCompare {

  public int comparePrices(PricingLineItem lineItem, PriceLineOnlyBean priceLine) throws PricingEngineException;

  public int comparePrices(PricingLineItem lineItem, PriceLineDataBean priceLine) throws PricingEngineException;

  public int comparePrices(SupplierPrice supplierPrice, PriceLineDataBean priceLine) throws PricingEngineException;

  public int comparePricingLineItems(PricingLineItem lineItem1, PricingLineItem lineItem2) throws PricingEngineException;
}
