package com.selnolia.api.appservices.payment;

/**
 * The holder of a payment account: name, bill-to address and the user it belongs to.
 */
public interface IPaymentAccountHolder {

  void setHolderFirstName(String firstName);

  void setHolderMiddleName(String middleName);

  void setHolderLastName(String lastName);

  void setHolderBillToAddress(IPaymentAddress address);

  void setUserKey(Long userKey);
}
