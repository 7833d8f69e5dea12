/*
 * Answers every price, primary price, alternative price and entitlement request with the same
 * fixed result and fills the caller's line items in place. Each public check method forwards to
 * getStubbedPrices. That method still resolves the price list context for the partner, store,
 * vertical and currency, and takes from it the currency, the vertical and the first effective
 * list's supplier. Every line item then gets list price 9.99, no discount, the filled flag, and
 * one supplier price with the same value built by stubSupplierPrice. The static search object is
 * shared by all instances.
 */
package com.selnolia.apps.pricingMgr.pmSelnolia.core;

import com.selnolia.api.apps.pricingMgr.EntitlementSource;
import com.selnolia.api.apps.pricingMgr.PricingEngineException;
import com.selnolia.api.apps.pricingMgr.PricingLineItem;
import com.selnolia.api.apps.pricingMgr.PricingSource;
import com.selnolia.api.apps.pricingMgr.SupplierPrice;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.apps.pricingMgr.pmSelnolia.bizAPI.PriceListSearch;
import com.selnolia.apps.pricingMgr.pricingEngine.bizAPI.PricingEngineInternalException;
import com.selnolia.reference.apps.pricingMgr.pricingEngine.PriceListContext;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class StubbedPricingEngine implements PricingSource, EntitlementSource {

  private static final Logger log = LogManager.getLogger(StubbedPricingEngine.class);

  private static PriceListSearch plSearch = new PriceListSearch();

  private static double STUB_PRICE = 9.99;
  /**
   * BigDecimal(double) holds the exact binary value of 9.99, which is slightly above the decimal
   * 9.99. The list price is set from the same double (setListPrice(double) makes the same
   * BigDecimal), so the supplier unit price equals it.
   */
  private static BigDecimal BD_STUB_PRICE = new BigDecimal (STUB_PRICE);


  public java.util.Vector checkPrice (java.util.Vector lineItems, Long partnerKey) throws
      PricingEngineException {
    // Overloads without store, vertical or currency pass null for them, and this one passes a null
    // requestDate too.
    return checkPrice (lineItems, null, partnerKey, (Long)null, null, null);
  }

  public java.util.Vector checkPrice (java.util.Vector lineItems, java.sql.Timestamp requestDate, Long partnerKey)
      throws PricingEngineException {
    return checkPrice (lineItems, requestDate, partnerKey, (Long)null, null, null);
  }

  /**
   * Passes a null store key; the six-argument overload takes verticalKey before currencyKey.
   */
  public java.util.Vector checkPrice (java.util.Vector lineItems, java.sql.Timestamp requestDate, Long partnerKey, Long verticalKey, Long currencyKey)
      throws PricingEngineException {
    return checkPrice (lineItems, requestDate, partnerKey, (Long)null, verticalKey, currencyKey);
  }

  public java.util.Vector checkPrice(java.util.Vector lineItems, java.sql.Timestamp requestDate, Long partnerKey, Long storeKey, Long verticalKey,
                                     Long currencyKey) throws PricingEngineException {
      // getStubbedPrices takes currencyKey before verticalKey, hence the swapped argument order.
      return getStubbedPrices (lineItems, requestDate, partnerKey,
                            storeKey, currencyKey, verticalKey);
  }

  /**
   * assignmentAttributes is not read, so the result is the same as from the six-argument overload.
   */
  public java.util.Vector checkPrice(java.util.Vector lineItems, java.sql.Timestamp requestDate, Long partnerKey, Long storeKey, Long verticalKey,
                                     Long currencyKey, java.util.ArrayList assignmentAttributes) throws PricingEngineException {
      return getStubbedPrices (lineItems, requestDate, partnerKey,
                            storeKey, currencyKey, verticalKey);
  }

  /**
   * Primary and alternative prices get the same stub values as checkPrice.
   */
  public java.util.Vector checkPrimaryPrice(java.util.Vector lineItems, java.sql.Timestamp requestDate, Long partnerKey, Long storeKey, Long verticalKey,
                                            Long currencyKey) throws PricingEngineException {
      return getStubbedPrices (lineItems, requestDate, partnerKey,
                             storeKey, currencyKey, verticalKey);
  }

  public java.util.Vector checkPrimaryPrice(java.util.Vector lineItems, java.sql.Timestamp requestDate, Long partnerKey, Long storeKey, Long verticalKey,
                                            Long currencyKey, java.util.ArrayList assignmentAttributes) throws PricingEngineException {
      return getStubbedPrices (lineItems, requestDate, partnerKey,
                             storeKey, currencyKey, verticalKey);
  }

  public java.util.Vector checkAlternativePrice(java.util.Vector lineItems, java.sql.Timestamp requestDate, Long partnerKey, Long storeKey,
                                                Long verticalKey, Long currencyKey) throws PricingEngineException {
      return getStubbedPrices (lineItems, requestDate, partnerKey,
                             storeKey, currencyKey, verticalKey);
  }

  public java.util.Vector checkEntitlement(java.util.Vector lineItems, java.sql.Timestamp requestDate, Long partnerKey, Long storeKey) throws
      PricingEngineException {
      // Passes no currency or vertical, so the context is looked up with only the partner and
      // store.
      return getStubbedPrices (lineItems, requestDate, partnerKey,
                             storeKey, (Long)null, (Long)null);
}

  protected Vector getStubbedPrices (Vector lineItems, java.sql.Timestamp requestDate, Long partnerKey, Long storeKey, Long currencyKey, Long verticalKey)
      throws PricingEngineException {

    // A null or empty input is returned as is, so null in gives null out and no price list lookup
    // is made.
    if ((null == lineItems) || (0 == lineItems.size())) return lineItems;

    // Go through the motions of getting the price list context for this user.  If we can't
    // lookup the price list description or supplier, they may be configured incorrectly.
    PriceListContext priceListContext =
        plSearch.getPriceListContext(partnerKey, storeKey, verticalKey, currencyKey);
    // Effective lists are taken at requestDate, which is null when one of the shorter overloads is
    // used.
    ArrayList priceLists = priceListContext.getEffectivePriceLists(requestDate);
    Long supplierKey = null;
    String supplierName = null;
    if (priceLists != null && priceLists.size() != 0) {
        supplierKey = ((PriceListContext.PriceList)priceLists.get(0)).getSupplierKey();
        supplierName = ((PriceListContext.PriceList)priceLists.get(0)).getSupplierName();
    }
    // Falls back to supplier key 1 with a fixed name both when there is no effective list and when
    // the first list's supplier key is null; in the second case the list's supplier name is
    // replaced too.
    if (supplierKey == null) {
        supplierKey = (new Long(1));
        supplierName = (new String("EnterPrise"));
    }

    // Items are changed in place and the same Vector is returned, so the caller's own items carry
    // the results.
    for (int j=0; j<lineItems.size(); j++) {
      PricingLineItem lineItem = (PricingLineItem) lineItems.elementAt(j);

      // The "set" is where price information is returned to the calling code.
      lineItem.setListPrice (STUB_PRICE);
      lineItem.setDiscount (0.0);
      lineItem.setDifference ((double)0);
      lineItem.setFilledFlag (true);
      // Currency and vertical are read from the resolved context rather than from the currencyKey
      // and verticalKey arguments.
      lineItem.setCurrency (priceListContext.getCurrencyCode());
      lineItem.setVerticalMarket (priceListContext.getVerticalKey());
      lineItem.setSupplierID (supplierKey);
      lineItem.setSupplierName (supplierName);

      // Each call adds one supplier price to the item.
      stubSupplierPrice (lineItem, supplierKey, supplierName);
    }

    return lineItems;
  }


  /**
   * Each item gets its own new SupplierPrice from the object manager. A lookup failure is wrapped
   * in PricingEngineInternalException and ends the loop in getStubbedPrices, leaving the items
   * before it already filled.
   */
  protected void stubSupplierPrice (PricingLineItem lineItem, Long supplierID, String supplierName) throws PricingEngineInternalException {

    SupplierPrice supplierPrice = null;
    try {
        supplierPrice = (SupplierPrice) OMWrapper.getObject (SupplierPrice.class);
    } catch (ICCException e) {
        throw new PricingEngineInternalException (e);
    }
    supplierPrice.setSupplierID (supplierID);
    supplierPrice.setSupplierName (supplierName);
    supplierPrice.setUnitPrice (BD_STUB_PRICE);
    supplierPrice.setSupplierPricesRemote (Boolean.FALSE);

    lineItem.addSupplierPrice (supplierPrice);
  }
}
