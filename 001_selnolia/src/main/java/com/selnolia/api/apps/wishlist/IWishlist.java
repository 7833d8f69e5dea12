package com.selnolia.api.apps.wishlist;

import com.selnolia.api.apps.orderMgmt.oil.IOrderInquiryList;
import com.selnolia.api.exception.ICCException;

/**
 * A wish list: a saved list whose lines carry a priority and a purchased quantity.
 */
public interface IWishlist extends IOrderInquiryList {

  void setWishListSharing(int shareCode) throws ICCException;

  void setWishListSharing(Long shareCode) throws ICCException;
}
