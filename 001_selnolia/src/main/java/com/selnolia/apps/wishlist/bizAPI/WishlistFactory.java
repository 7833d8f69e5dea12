package com.selnolia.apps.wishlist.bizAPI;

import com.selnolia.api.apps.wishlist.IWishListFactory;
import com.selnolia.apps.orderMgmt.oil.bizAPI.OrderInquiryListFactory;

/**
 * The factory of wish lists (list type 130).
 */
public class WishlistFactory extends OrderInquiryListFactory implements IWishListFactory {

  protected Class getListClass() {
    return Wishlist.class;
  }
}
