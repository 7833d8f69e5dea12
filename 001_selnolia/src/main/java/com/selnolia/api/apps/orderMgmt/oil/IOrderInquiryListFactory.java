/*
 * Adds to the generic inquiry list factory a lookup of an order inquiry list by its key, with
 * fillWithPrices choosing whether prices are filled in.
 */
package com.selnolia.api.apps.orderMgmt.oil;

import com.selnolia.api.apps.commerce.IInquiryListFactory;
import com.selnolia.api.apps.commerce.InquiryListAPIException;

/**
 * The factory of order inquiry lists.
 */
public interface IOrderInquiryListFactory extends IInquiryListFactory {

  IOrderInquiryList getOrderInquiryList(Long listKey, boolean fillWithPrices) throws InquiryListAPIException;
}
