package com.selnolia.api.apps.pricingMgr;

import java.io.Serializable;

/**
 * Where and how the items of one supplier in a cart are shipped: the ship-to address, the
 * shipping method and whether the order ships complete. The cart pricer's shipping rules read it.
 */
public class SupplierShippingInfoBean implements Serializable {

  private Long stateCode;
  private String city;
  private Long countryCode;
  private String country;
  private String postalCode;
  private String shipComplete;
  private Long shippingMethod;

  public Long getStateCode() {
    return stateCode;
  }

  public void setStateCode(Long stateCode) {
    this.stateCode = stateCode;
  }

  public String getCity() {
    return city;
  }

  public void setCity(String city) {
    this.city = city;
  }

  public Long getCountryCode() {
    return countryCode;
  }

  public void setCountryCode(Long countryCode) {
    this.countryCode = countryCode;
  }

  public String getCountry() {
    return country;
  }

  public void setCountry(String country) {
    this.country = country;
  }

  public String getPostalCode() {
    return postalCode;
  }

  public void setPostalCode(String postalCode) {
    this.postalCode = postalCode;
  }

  public String getShipComplete() {
    return shipComplete;
  }

  public void setShipComplete(String shipComplete) {
    this.shipComplete = shipComplete;
  }

  public Long getShippingMethod() {
    return shippingMethod;
  }

  public void setShippingMethod(Long shippingMethod) {
    this.shippingMethod = shippingMethod;
  }
}
