package com.selnolia.apps.wishlist.bizAPI;

import com.selnolia.api.apps.commerce.InquiryListAPIException;
import com.selnolia.apps.commerce.bizAPI.ShoppingCart;
import com.selnolia.apps.orderMgmt.oil.bizAPI.OrderInquiryListLineItem;
import com.selnolia.bean.simple.LineItemBean;
import com.selnolia.bean.simple.WishlistLineItemBean;

/**
 * A line of a wishlist or registry: the quantity wished for, how many were bought already, a
 * priority and a memo.
 */
public class WishlistLineItem extends OrderInquiryListLineItem {

  public WishlistLineItem(ShoppingCart list, LineItemBean lineItemBean) throws InquiryListAPIException {
    super(list, lineItemBean);
  }

  public WishlistLineItem(LineItemBean lineItemBean) throws InquiryListAPIException {
    super(lineItemBean);
  }

  /** The quantity still wished for: the quantity less the quantity bought, never below 0. */
  public Long getStillNeeds() {
    WishlistLineItemBean bean = (WishlistLineItemBean) lineItemBean;
    long wanted = bean.getQuantity() == null ? 0L : bean.getQuantity().longValue();
    long bought = bean.getQuantityPurchased() == null ? 0L : bean.getQuantityPurchased().longValue();
    return Long.valueOf(Math.max(0L, wanted - bought));
  }
}
