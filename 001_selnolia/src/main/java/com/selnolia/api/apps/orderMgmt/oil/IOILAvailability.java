package com.selnolia.api.apps.orderMgmt.oil;

/**
 * Availability status codes of an order line's availability request.
 */
public interface IOILAvailability {

  /** The warehouses hold the requested quantity. */
  Long AVAILABLE = Long.valueOf(10);

  /** Warehouse and restock quantities together cover the request. */
  Long BACK_ORDERED = Long.valueOf(20);

  /** The request cannot be covered. */
  Long OUT_OF_STOCK = Long.valueOf(30);

  /** The line has no SKU to check. */
  Long NOT_APPLICABLE = Long.valueOf(40);
}
