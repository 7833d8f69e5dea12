package com.selnolia.api.apps.pricingMgr.pricingAdmin;

import com.selnolia.api.dataservices.IDsQuery;
import com.selnolia.bean.simple.AuxPriceLineListBean;
import com.selnolia.bean.simple.IAccPriceListLine;
import com.selnolia.bean.simple.IAccPriceListLineList;

import java.sql.Timestamp;
import java.util.ArrayList;

/**
 * The price lines of one product across price lists, for the product manager's screens.
 */
public interface IPriceLines {

  public IAccPriceListLineList getPagedPrices(int pageNum) throws PricingAdminException;

  public IAccPriceListLineList getPrimaryPrices(String sku, IDsQuery q, String sortBy, boolean ascending)
      throws PricingAdminException;

  public IAccPriceListLineList getAssignablePrices(String sku, boolean includeExisting) throws PricingAdminException;

  public IAccPriceListLineList getAssignablePrices(String sku, boolean includeExisting, IDsQuery q, String sortBy,
      boolean ascending) throws PricingAdminException;

  public IAccPriceListLineList getPrimaryPrices(String sku) throws PricingAdminException;

  public IAccPriceListLineList getPrimaryPrices(String sku, IDsQuery q) throws PricingAdminException;

  public IAccPriceListLineList getAssignablePrices(String sku, boolean includeExisting, IDsQuery q)
      throws PricingAdminException;

  /** Saves the lines (and their auxiliary prices) and reports the products' prices modified. */
  public void updatePrices(IAccPriceListLineList prices) throws PricingAdminException;

  public void updatePrices(IAccPriceListLineList prices, AuxPriceLineListBean auxPrices) throws PricingAdminException;

  /** Saves the lines without raising a pricing-modified event. */
  public void assignPrices(IAccPriceListLineList prices) throws PricingAdminException;

  /** Deletes the line of the price list (all price types). */
  public void deletePrices(IAccPriceListLine priceListLine) throws PricingAdminException;

  /** Deletes the prices of the given price type codes of the line. */
  public void deletePrices(IAccPriceListLine priceListLine, ArrayList priceTypeCodes) throws PricingAdminException;

  public boolean areThereAnyConditionalRules(Long priceListKey, String productId) throws PricingAdminException;

  public boolean areThereAnyConditionalRules(Long priceListKey, String productId, Timestamp startDate, Timestamp endDate)
      throws PricingAdminException;
}
