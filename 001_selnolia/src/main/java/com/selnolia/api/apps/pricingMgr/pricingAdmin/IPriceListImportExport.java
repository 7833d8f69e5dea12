package com.selnolia.api.apps.pricingMgr.pricingAdmin;

import com.selnolia.api.exception.ICCException;
import com.selnolia.bean.simple.IAccPriceLineOnlyList;
import com.selnolia.bean.simple.IRdPriceLineDataList;

import java.sql.Timestamp;
import java.util.ArrayList;

/**
 * Reads and replaces the prices of a SKU in a price list for the catalog import/export.
 */
public interface IPriceListImportExport {

  /** @return the active price lines (with their auxiliary prices) of the SKU in the price list */
  public IRdPriceLineDataList getPricesForPricelistAndSKU(Long priceListKey, String sku) throws ICCException;

  /**
   * Replaces the price lines of the SKU with the same effectivity (dates and supplier) by the new
   * ones.
   */
  public void updatePrices(Long priceListKey, String sku, Timestamp startDate, Timestamp endDate, Long supplierID,
      String supplierContract, String startingPoint, IAccPriceLineOnlyList newPrices, ArrayList auxPrices)
      throws ICCException;
}
