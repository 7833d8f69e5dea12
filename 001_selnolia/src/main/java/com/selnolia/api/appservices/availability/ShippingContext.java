package com.selnolia.api.appservices.availability;

import java.util.Date;

/**
 * The order-level data of a delivery date request: the storefront, ship-to address, shipping
 * method, requested delivery window and whether the order ships complete.
 */
public class ShippingContext {

  protected Long storeFrontKey;
  protected Address shipToAddress;
  protected Long carrierServiceCode;
  protected boolean shipComplete;
  protected Date reqStartDate;
  protected Date reqEndDate;

  public Long getStoreFrontKey() {
    return storeFrontKey;
  }

  public void setStoreFrontKey(Long storeFrontKey) {
    this.storeFrontKey = storeFrontKey;
  }

  public Address getShipToAddress() {
    return shipToAddress;
  }

  public void setShipToAddress(Address shipToAddress) {
    this.shipToAddress = shipToAddress;
  }

  /** The shipping method as a code of lookup type ShippingMethod. */
  public Long getCarrierServiceCode() {
    return carrierServiceCode;
  }

  public void setCarrierServiceCode(Long carrierServiceCode) {
    this.carrierServiceCode = carrierServiceCode;
  }

  public boolean isShipComplete() {
    return shipComplete;
  }

  public void setShipComplete(boolean shipComplete) {
    this.shipComplete = shipComplete;
  }

  public void setReqStartDate(Date reqStartDate) {
    this.reqStartDate = reqStartDate;
  }

  public void setReqEndDate(Date reqEndDate) {
    this.reqEndDate = reqEndDate;
  }
}
