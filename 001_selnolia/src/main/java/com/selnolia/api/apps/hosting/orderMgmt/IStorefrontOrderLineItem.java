/*
 * Adds to an order inquiry list line the storefront line's transient status changes (reset to in
 * process, cancel, reject, ship a quantity), its data bean, a dirty flag and an
 * external-configuration test.
 */
package com.selnolia.api.apps.hosting.orderMgmt;

import com.selnolia.api.apps.commerce.InquiryListAPIException;
import com.selnolia.api.apps.orderMgmt.oil.IOrderInquiryListLineItem;
import com.selnolia.bean.simple.IAccLineItem;

/**
 * A line of a storefront order.
 */
public interface IStorefrontOrderLineItem extends IOrderInquiryListLineItem {

  void resetToInProcessTransient() throws StorefrontOrderAPIException;

  void cancelTransient() throws StorefrontOrderAPIException;

  void rejectTransient() throws StorefrontOrderAPIException;

  IAccLineItem getDataBean();

  /**
   * The quantity to ship is passed as a Long.
   */
  void shipLineTransient(Long shipQty) throws StorefrontOrderAPIException;

  void setDirty(boolean dirty) throws InquiryListAPIException;

  boolean isExternalConfiguration();
}
