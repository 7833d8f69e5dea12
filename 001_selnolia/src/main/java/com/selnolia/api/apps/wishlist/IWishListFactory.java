package com.selnolia.api.apps.wishlist;

import com.selnolia.api.apps.orderMgmt.oil.IOrderInquiryListFactory;

/**
 * The factory of wish lists.
 */
public interface IWishListFactory extends IOrderInquiryListFactory {
}
