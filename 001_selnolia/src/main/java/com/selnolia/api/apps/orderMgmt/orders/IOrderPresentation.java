package com.selnolia.api.apps.orderMgmt.orders;

import com.selnolia.api.apps.orderMgmt.oil.IOrderInquiryListPresentation;

/**
 * What a page shows of an order.
 */
public interface IOrderPresentation extends IOrderInquiryListPresentation {
}
