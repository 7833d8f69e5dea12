package com.selnolia.api.apps.hosting.orderMgmt;

import com.selnolia.api.apps.commerce.IInquiryListLineItemPresentation;

/**
 * What a page shows of a storefront order line.
 */
public interface IStorefrontOrderLineItemPresentation extends IInquiryListLineItemPresentation {
}
