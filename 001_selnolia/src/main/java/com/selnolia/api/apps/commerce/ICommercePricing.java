/*
 * Declares the pricing of inquiry list lines. priceSKU prices SKUs either in the terms of a list
 * or in an explicit partner, customer type and currency. fillListWithPrices writes prices into a
 * list, and runRules chooses whether rules run.
 */
package com.selnolia.api.apps.commerce;

import com.selnolia.api.apps.pricingMgr.PricingLineItem;

/**
 * Prices the lines of an inquiry list.
 */
public interface ICommercePricing {

  PricingLineItem[] priceSKU(IRdInquiryList list, String[] skus) throws CommerceException;

  PricingLineItem[] priceSKU(String[] skus, Long partnerKey, Long customerTypeCode, Long currencyCode) throws CommerceException;

  void fillListWithPrices(IInquiryList list, Long partnerKey, Long customerTypeCode, Long currencyCode, boolean runRules) throws CommerceException;

  void fillListWithPrices(IInquiryList list, boolean runRules) throws CommerceException;

  void fillListWithPrices(IInquiryList list, Long partnerKey, Long customerTypeCode, Long currencyCode, Long userKey, boolean runRules) throws CommerceException;

  /**
   * Prices only the one line picked by key, with remote prices.
   */
  void fillLineWithRemotePrices(IInquiryList list, Long lineKey) throws CommerceException;
}
