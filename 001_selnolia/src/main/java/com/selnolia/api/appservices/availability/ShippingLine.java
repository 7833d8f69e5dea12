package com.selnolia.api.appservices.availability;

/**
 * A line of a delivery date request: an availability request line with where and how it ships.
 */
public class ShippingLine extends AvailabilityRequest {

  protected Address shipToAddress;
  protected boolean shipLineComplete;
  protected Long carrierServiceCode;

  /** The line's own ship-to address, or null when it ships to the order's address. */
  public Address getShipToAddress() {
    return shipToAddress;
  }

  public void setShipToAddress(Address shipToAddress) {
    this.shipToAddress = shipToAddress;
  }

  /** True when the line's whole quantity must ship at once. */
  public boolean isShipLineComplete() {
    return shipLineComplete;
  }

  public void setShipLineComplete(boolean shipLineComplete) {
    this.shipLineComplete = shipLineComplete;
  }

  /** The line's shipping method as a code of lookup type ShippingMethod. */
  public void setcarrierServiceCode(Long carrierServiceCode) {
    this.carrierServiceCode = carrierServiceCode;
  }
}
