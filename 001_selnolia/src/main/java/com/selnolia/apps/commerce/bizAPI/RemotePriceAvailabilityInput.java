/*
 * Holds the currency, customer type, distributor and lines of one request until
 * RemotePriceAvailability reads them; no value is checked when set.
 */
package com.selnolia.apps.commerce.bizAPI;

import com.selnolia.api.apps.commerce.IRemotePriceAvailabilityInput;
import com.selnolia.api.apps.commerce.RemoteDistributorInfo;
import com.selnolia.bean.simple.PaLineItemBean;

import java.util.ArrayList;
import java.util.List;

/**
 * A price-and-availability request held in memory.
 */
public class RemotePriceAvailabilityInput implements IRemotePriceAvailabilityInput {

  private Long currencyCode;
  private Long customerType;
  private RemoteDistributorInfo distributorInfo;
  /**
   * Keeps lines in the order added, duplicates and nulls included; no method removes one.
   */
  private final List lines = new ArrayList();

  @Override
  public void setCurrencyCode(Long currencyCode) {
    this.currencyCode = currencyCode;
  }

  @Override
  public Long getCurrencyCode() {
    return currencyCode;
  }

  @Override
  public void setCustomerType(Long customerType) {
    this.customerType = customerType;
  }

  @Override
  public Long getCustomerType() {
    return customerType;
  }

  @Override
  public void setRemoteDistributorInfo(RemoteDistributorInfo info) {
    this.distributorInfo = info;
  }

  @Override
  public RemoteDistributorInfo getRemoteDistributorInfo() {
    return distributorInfo;
  }

  @Override
  public void addPaLineItemBean(PaLineItemBean line) {
    lines.add(line);
  }

  @Override
  public PaLineItemBean[] getPaLineItemBeans() {
    // Returns a new array on each call, so changing the array does not change the held lines.
    return (PaLineItemBean[]) lines.toArray(new PaLineItemBean[lines.size()]);
  }
}
