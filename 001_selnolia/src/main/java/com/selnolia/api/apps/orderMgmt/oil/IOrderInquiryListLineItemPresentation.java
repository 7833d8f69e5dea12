package com.selnolia.api.apps.orderMgmt.oil;

import com.selnolia.api.apps.commerce.IInquiryListLineItemPresentation;

/**
 * What a page shows of an order inquiry list line.
 */
public interface IOrderInquiryListLineItemPresentation extends IInquiryListLineItemPresentation {
}
