package com.selnolia.api.apps.commerce;

import com.selnolia.bean.simple.PaLineItemBean;

/**
 * A price-and-availability request for one remote distributor: currency, customer type and the
 * lines (SKU and quantity) asked about.
 */
public interface IRemotePriceAvailabilityInput {

  void setCurrencyCode(Long currencyCode);

  Long getCurrencyCode();

  void setCustomerType(Long customerType);

  Long getCustomerType();

  void setRemoteDistributorInfo(RemoteDistributorInfo info);

  RemoteDistributorInfo getRemoteDistributorInfo();

  void addPaLineItemBean(PaLineItemBean line);

  /** The lines asked about, in the order they were added. */
  PaLineItemBean[] getPaLineItemBeans();
}
