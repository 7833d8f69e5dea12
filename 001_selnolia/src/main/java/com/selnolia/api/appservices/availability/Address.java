/*
 * Holds a postal address in ten protected fields with accessors. Address lines four to six have
 * getters but no setters, so only code in this package or a subclass can fill them, as StoreInfo
 * does when it copies a ShipNodePersonInfo element.
 */
package com.selnolia.api.appservices.availability;

/**
 * A postal address sent to the fulfilment system with an availability or delivery date request.
 */
public class Address {

  protected String addressLine1;
  protected String addressLine2;
  protected String addressLine3;
  protected String addressLine4;
  protected String addressLine5;
  protected String addressLine6;
  protected String city;
  protected String state;
  /**
   * Numeric, while every other field is a string; StoreInfo copies only string attributes, so it
   * leaves this field null.
   */
  protected Long countryCode;
  /**
   * Kept as a string, so leading zeros and letters survive.
   */
  protected String zipCode;

  public String getAddressLine1() {
    return addressLine1;
  }

  public void setAddressLine1(String addressLine1) {
    this.addressLine1 = addressLine1;
  }

  public String getAddressLine2() {
    return addressLine2;
  }

  public void setAddressLine2(String addressLine2) {
    this.addressLine2 = addressLine2;
  }

  public String getAddressLine3() {
    return addressLine3;
  }

  public void setAddressLine3(String addressLine3) {
    this.addressLine3 = addressLine3;
  }

  public String getAddressLine4() {
    return addressLine4;
  }

  public String getAddressLine5() {
    return addressLine5;
  }

  public String getAddressLine6() {
    return addressLine6;
  }

  public String getCity() {
    return city;
  }

  public void setCity(String city) {
    this.city = city;
  }

  public String getState() {
    return state;
  }

  public void setState(String state) {
    this.state = state;
  }

  /** The country as a code of lookup type Country. */
  public Long getCountryCode() {
    return countryCode;
  }

  public void setCountryCode(Long countryCode) {
    this.countryCode = countryCode;
  }

  public String getZipCode() {
    return zipCode;
  }

  public void setZipCode(String zipCode) {
    this.zipCode = zipCode;
  }
}
