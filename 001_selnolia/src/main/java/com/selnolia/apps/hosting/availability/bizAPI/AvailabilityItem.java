package com.selnolia.apps.hosting.availability.bizAPI;

import com.selnolia.api.apps.appUtils.FormattingUtils;

import java.sql.Timestamp;
import java.text.ParseException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * One line of an availability file: status, SKU, warehouse location, quantity available and,
 * optionally, restock date, restock quantity and ETA. Blank numbers and dates are null; a number or
 * date that does not parse is logged and taken as null.
 */
public class AvailabilityItem {

  private static final Logger log = LogManager.getLogger(AvailabilityItem.class);

  protected String status;
  protected String sku;
  protected String warehouseLocation;
  protected Long availability;
  protected Timestamp restockDate;
  protected Long restockQuantity;
  protected Timestamp eta;

  /** An item of a line with too few or too many fields. */
  public AvailabilityItem() {
  }

  public AvailabilityItem(String status, String sku, String warehouseLocation, String availability) {
    this.status = status;
    this.sku = sku;
    this.warehouseLocation = warehouseLocation;
    this.availability = toLong(availability);
  }

  public AvailabilityItem(String status, String sku, String warehouseLocation, String availability,
      String restockDate, String restockQuantity, String eta) {
    this(status, sku, warehouseLocation, availability);
    this.restockDate = toTimestamp(restockDate);
    this.restockQuantity = toLong(restockQuantity);
    this.eta = toTimestamp(eta);
  }

  private static Long toLong(String s) {
    if (s == null || s.trim().length() == 0) {
      return null;
    }
    try {
      return new Long(s.trim());
    } catch (NumberFormatException e) {
      log.warn("Not a number: " + s);
      return null;
    }
  }

  private static Timestamp toTimestamp(String s) {
    if (s == null || s.trim().length() == 0) {
      return null;
    }
    try {
      return new Timestamp(FormattingUtils.parseDate(s.trim()).getTime());
    } catch (ParseException e) {
      log.warn("Not a date: " + s);
      return null;
    }
  }

  public String getSKU() {
    return sku;
  }

  public String getWarehouseLocation() {
    return warehouseLocation;
  }

  /** The quantity available at the warehouse. */
  public Long getAvailability() {
    return availability;
  }

  public Timestamp getRestockDate() {
    return restockDate;
  }

  public Long getRestockQuantity() {
    return restockQuantity;
  }

  public Timestamp getETA() {
    return eta;
  }

  public String toString() {
    return "AvailabilityItem[status=" + status + ", SKU=" + sku + ", location=" + warehouseLocation
        + ", availability=" + availability + ", restockDate=" + restockDate + ", restockQuantity="
        + restockQuantity + ", ETA=" + eta + "]";
  }
}
