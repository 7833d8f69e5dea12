/*
 * Finds price lists in two ways: an administration search over price list headers driven by a
 * selection bean, and a selection for a partner and store at a timestamp, optionally narrowed by
 * vertical and currency keys. getPriceListContext builds a PriceListContext from the same keys
 * plus assignment attributes, without a date. The selection and context methods throw the pricing
 * engine's internal exception; the search throws ICCException.
 */
package com.selnolia.api.apps.pricingMgr;

import com.selnolia.api.exception.ICCException;
import com.selnolia.apps.pricingMgr.pricingEngine.bizAPI.PricingEngineInternalException;
import com.selnolia.bean.simple.IAccPriceListHeaderList;
import com.selnolia.bean.simple.IRdPriceListSelection;
import com.selnolia.bean.simple.PriceListOnlyListBean;
import com.selnolia.reference.apps.pricingMgr.pricingEngine.PriceListContext;

import java.sql.Timestamp;
import java.util.ArrayList;

/**
 * Finds the price lists of a partner (and storefront) effective at a date, and searches price list
 * headers for the administration.
 */
public interface IPriceListSearch {

  public IAccPriceListHeaderList search(IRdPriceListSelection priceListSelection) throws ICCException;

  public PriceListOnlyListBean selectPriceLists(Long partnerKey, Long storeKey, Timestamp d)
      throws PricingEngineInternalException;

  public PriceListOnlyListBean selectPriceLists(Long partnerKey, Long storeKey, Timestamp d, Long verticalKey,
      Long currencyKey) throws PricingEngineInternalException;

  public PriceListContext getPriceListContext(Long partnerKey, Long storeKey, Long verticalKey, Long currencyKey,
      ArrayList assignmentAttributes) throws PricingEngineInternalException;
}
