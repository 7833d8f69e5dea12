package com.selnolia.api.apps.orderMgmt.orders;

import com.selnolia.api.apps.commerce.IInquiryListLineItemPresentation;

/**
 * What a page shows of an order line.
 */
public interface IOrderLineItemPresentation extends IInquiryListLineItemPresentation {
}
