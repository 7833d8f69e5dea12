package com.selnolia.api.apps.hosting.orderMgmt;

import com.selnolia.api.apps.orderMgmt.oil.IOrderInquiryList;

/**
 * An order placed at a hosted storefront and handled by the storefront administrator.
 */
public interface IStorefrontOrder extends IOrderInquiryList {

  boolean isPlacedOrder();

  Long getOrderStatus();

  boolean isDirty();
}
