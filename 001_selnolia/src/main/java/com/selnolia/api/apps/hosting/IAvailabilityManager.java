/*
 * Declares how SKU availability is looked up (by parameter arrays with an optional real-time flag,
 * by SKUs of a seller, or one SKU at one partner warehouse) and how it is updated.
 */
package com.selnolia.api.apps.hosting;

import com.selnolia.api.exception.ICCException;
import com.selnolia.bean.simple.IAccAvailability;
import java.util.HashMap;
import java.util.Hashtable;

/**
 * Stores and answers the availability of SKUs at a storefront's warehouses.
 */
public interface IAvailabilityManager {

  HashMap find(AvailabilityParam[] availabilityParams, boolean realTime) throws ICCException;

  HashMap find(AvailabilityParam[] availabilityParams) throws ICCException;

  Hashtable find(String[] skus, Long sellerKey) throws ICCException;

  IAccAvailability find(String sku, String warehouse, Long partnerKey) throws ICCException;

  /**
   * Quantity, restock date, restock quantity and ETA all arrive as strings.
   */
  IAccAvailability update(Long userKey, String sku, String warehouse, String qty, String restockDate, String restockQty, String eta, Long partnerKey) throws ICCException;
}
