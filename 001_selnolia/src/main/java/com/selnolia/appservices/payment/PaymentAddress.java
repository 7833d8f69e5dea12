/*
 * Collects a bill-to address through setters into protected fields, with state and country held as
 * Long codes rather than text. Nothing here reads the fields back or checks them, and any field
 * never set stays null.
 */
package com.selnolia.appservices.payment;

import com.selnolia.api.appservices.payment.IPaymentAddress;

/**
 * The bill-to address of a payment account.
 */
public class PaymentAddress implements IPaymentAddress {

  protected String address1;
  protected String address2;
  protected String city;
  protected Long stateCode;
  protected String postalCode;
  protected Long countryCode;
  protected String email;

  public void setAddress1(String address1) {
    this.address1 = address1;
  }

  public void setAddress2(String address2) {
    this.address2 = address2;
  }

  public void setCity(String city) {
    this.city = city;
  }

  public void setStateCode(Long stateCode) {
    this.stateCode = stateCode;
  }

  public void setPostalCode(String postalCode) {
    this.postalCode = postalCode;
  }

  public void setCountryCode(Long countryCode) {
    this.countryCode = countryCode;
  }

  public void setEmail(String email) {
    this.email = email;
  }
}
