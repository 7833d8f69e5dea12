/*
 * Declares the price list header operations, each keyed by price list key except one lookup by
 * name, and each declaring PricingAdminException. The key lookup returns the concrete
 * PriceListHeaderBean, while the name lookup returns only the read interface IRdPriceListHeader.
 */
package com.selnolia.api.apps.pricingMgr.pricingAdmin;

import com.selnolia.bean.simple.IRdPriceListHeader;
import com.selnolia.bean.simple.PriceListHeaderBean;
import com.selnolia.bean.simple.PriceListHeaderListBean;

import java.util.ArrayList;

/**
 * Price list headers: read, update, delete.
 */
public interface IPriceList {

  public PriceListHeaderBean getPriceListHeader(Long priceListKey) throws PricingAdminException;

  public IRdPriceListHeader getPriceListHeader(String priceListName) throws PricingAdminException;

  public void updatePriceLists(PriceListHeaderListBean inputList) throws PricingAdminException;

  public void deletePriceList(Long priceListKey) throws PricingAdminException;

  /**
   * Declared apart from deletePriceList, taking the same key.
   */
  public void deletePriceListLines(Long priceListKey) throws PricingAdminException;

  public int getSKUCount(Long pricelistKey) throws PricingAdminException;

  /**
   * Raw ArrayList, so its element type is set by the implementation; getSKUCount gives the count
   * for the same key.
   */
  public ArrayList getSKUList(Long pricelistKey) throws PricingAdminException;

  /** Writes the price list's rule file from its stored assignment rules. */
  public void writeRulesFile(Long priceListKey) throws PricingAdminException;
}
