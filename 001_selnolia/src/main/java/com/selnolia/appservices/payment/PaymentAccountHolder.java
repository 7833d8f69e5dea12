/*
 * Collects the holder's name parts, bill-to address and user key through setters. There are no
 * getters here, so the values can only be read through the protected fields. Any field never set
 * stays null.
 */
package com.selnolia.appservices.payment;

import com.selnolia.api.appservices.payment.IPaymentAccountHolder;
import com.selnolia.api.appservices.payment.IPaymentAddress;

/**
 * The holder of a payment account.
 */
public class PaymentAccountHolder implements IPaymentAccountHolder {

  protected String firstName;
  protected String middleName;
  protected String lastName;
  protected IPaymentAddress billToAddress;
  protected Long userKey;

  public void setHolderFirstName(String firstName) {
    this.firstName = firstName;
  }

  public void setHolderMiddleName(String middleName) {
    this.middleName = middleName;
  }

  public void setHolderLastName(String lastName) {
    this.lastName = lastName;
  }

  public void setHolderBillToAddress(IPaymentAddress billToAddress) {
    this.billToAddress = billToAddress;
  }

  public void setUserKey(Long userKey) {
    this.userKey = userKey;
  }
}
