package com.selnolia.api.apps.pricingMgr;

import java.io.Serializable;
import java.util.List;
import java.util.Vector;

/**
 * The customer types (vertical market keys) and currency keys of the price lists available to a
 * partner, with the defaults chosen among them. Cached by APIPriceListAttribute.
 */
public class PricingAPIHelper implements Serializable {

  private Vector availableCustomerTypes = new Vector();
  private Vector availableCurrencyCodes = new Vector();
  private Long defaultCustomerType;
  private Long defaultCurrencyCode;

  public PricingAPIHelper() {
  }

  /** @return the Long vertical market keys */
  public List getAvailableCustomerTypes() {
    return availableCustomerTypes;
  }

  public void setAvailableCustomerTypes(Vector customerTypes) {
    this.availableCustomerTypes = (customerTypes == null) ? new Vector() : customerTypes;
  }

  /** @return the Long currency keys */
  public List getAvailableCurrencyCodes() {
    return availableCurrencyCodes;
  }

  public void setAvailableCurrencyCodes(Vector currencyCodes) {
    this.availableCurrencyCodes = (currencyCodes == null) ? new Vector() : currencyCodes;
  }

  public Long getDefaultCustomerType() {
    return defaultCustomerType;
  }

  public void setDefaultCustomerType(Long customerType) {
    this.defaultCustomerType = customerType;
  }

  public Long getDefaultCurrencyCode() {
    return defaultCurrencyCode;
  }

  public void setDefaultCurrencyCode(Long currencyCode) {
    this.defaultCurrencyCode = currencyCode;
  }
}
