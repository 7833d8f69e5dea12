package com.selnolia.reference.apps.orderMgmt.oil.bean;

import com.selnolia.api.appservices.availability.Address;
import com.selnolia.bean.simple.PickupOptionsBean;

import java.sql.Timestamp;

/**
 * What a page shows of one store a line can be picked up at: the store's name and address, the
 * quantity and the pickup date; the last option of a line is flagged so pages can close the list.
 */
public class PickupOptionsPresentationBean {

  private final PickupOptionsBean option;
  private final Address address;
  private final String storeName;
  private final boolean last;

  public PickupOptionsPresentationBean(PickupOptionsBean option, Address address, String storeName,
      Boolean last) {
    this.option = option;
    this.address = address;
    this.storeName = storeName;
    this.last = last != null && last.booleanValue();
  }

  public PickupOptionsBean getPickupOption() {
    return option;
  }

  public String getStoreId() {
    return option.getStoreId();
  }

  public String getStoreName() {
    return storeName == null ? "" : storeName;
  }

  public Address getStoreAddress() {
    return address;
  }

  public Long getQuantity() {
    return option.getQuantity();
  }

  public Timestamp getPickupDate() {
    return option.getPickupDate();
  }

  /** True for the last pickup option of the line. */
  public boolean getIsLast() {
    return last;
  }
}
