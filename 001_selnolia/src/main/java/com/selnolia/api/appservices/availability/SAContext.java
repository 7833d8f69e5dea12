package com.selnolia.api.appservices.availability;

/**
 * The data of a store availability request: the storefront, the address to pick up near, how far
 * to look and how many stores to answer with.
 */
public class SAContext {

  protected Long storeFrontKey;
  protected Address pickupAddress;
  protected double distance;
  protected Long distanceUOMCode;
  protected int maxNoOfOptions;

  public Long getStoreFrontKey() {
    return storeFrontKey;
  }

  public Address getPickupAddress() {
    return pickupAddress;
  }

  public double getDistance() {
    return distance;
  }

  /** The unit of the distance as a code of lookup type DistanceUOM. */
  public Long getDistanceUOMCode() {
    return distanceUOMCode;
  }

  /** The most stores to answer with; zero or less means no limit. */
  public int getMaxNoOfOptions() {
    return maxNoOfOptions;
  }
}
