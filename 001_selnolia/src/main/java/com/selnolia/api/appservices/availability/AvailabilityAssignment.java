package com.selnolia.api.appservices.availability;

import java.util.Date;

/**
 * What one store can give of a requested line: the store, its distance, the quantity available
 * and the date it can be picked up.
 */
public class AvailabilityAssignment {

  protected StoreInfo storeInfo;
  protected double distance;
  protected Long availableQty;
  protected Date pickupDate;

  public StoreInfo getStoreInfo() {
    return storeInfo;
  }

  public void setStoreInfo(StoreInfo storeInfo) {
    this.storeInfo = storeInfo;
  }

  public double getDistance() {
    return distance;
  }

  public void setDistance(double distance) {
    this.distance = distance;
  }

  /** Null until a quantity is known. */
  public Long getAvailableQty() {
    return availableQty;
  }

  public void setAvailableQty(Long availableQty) {
    this.availableQty = availableQty;
  }

  public Date getPickupDate() {
    return pickupDate;
  }

  public void setPickupDate(Date pickupDate) {
    this.pickupDate = pickupDate;
  }
}
