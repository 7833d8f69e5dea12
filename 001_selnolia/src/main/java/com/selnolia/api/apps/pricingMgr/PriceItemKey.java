/*
 * Holds the fields that identify one SKU's price by effectivity: the SKU, start and end timestamps
 * and supplier, plus optional price list and price line keys. The constructors chain, each longer
 * one calling the next shorter and then setting one more field, so any key left out stays null.
 */
package com.selnolia.api.apps.pricingMgr;

import java.io.Serializable;
import java.sql.Timestamp;

/**
 * Identifies the prices of a SKU in a price list by their effectivity: start and end date and
 * supplier (and, where known, the price list and the price line).
 */
public class PriceItemKey implements Serializable {

  private String sku;
  private Timestamp startDate;
  private Timestamp endDate;
  private Long supplierID;
  /**
   * Stays null when the four-argument constructor builds the key.
   */
  private Long priceListKey;
  private Long priceListLineKey;
  private Long pricePriority;

  public PriceItemKey(String sku, Timestamp startDate, Timestamp endDate, Long supplierID) {
    this.sku = sku;
    this.startDate = startDate;
    this.endDate = endDate;
    this.supplierID = supplierID;
  }

  public PriceItemKey(String sku, Timestamp startDate, Timestamp endDate, Long supplierID, Long priceListKey) {
    this(sku, startDate, endDate, supplierID);
    this.priceListKey = priceListKey;
  }

  public PriceItemKey(String sku, Timestamp startDate, Timestamp endDate, Long supplierID, Long priceListKey,
      Long priceListLineKey) {
    // Delegates first so the SKU, dates, supplier and price list are set before the line key.
    this(sku, startDate, endDate, supplierID, priceListKey);
    this.priceListLineKey = priceListLineKey;
  }

  public String getSKU() {
    return sku;
  }

  public Timestamp getStartDate() {
    return startDate;
  }

  public Timestamp getEndDate() {
    return endDate;
  }

  public Long getSupplierID() {
    return supplierID;
  }

  public Long getPriceListKey() {
    return priceListKey;
  }

  public Long getPriceListLineKey() {
    return priceListLineKey;
  }

  public Long getPricePriority() {
    return pricePriority;
  }
}
