package com.selnolia.api.appservices.payment;

/**
 * The bill-to address of a payment account, as the payment gateway is sent it.
 */
public interface IPaymentAddress {

  void setAddress1(String address1);

  void setAddress2(String address2);

  void setCity(String city);

  void setStateCode(Long stateCode);

  void setPostalCode(String postalCode);

  void setCountryCode(Long countryCode);

  void setEmail(String email);
}
