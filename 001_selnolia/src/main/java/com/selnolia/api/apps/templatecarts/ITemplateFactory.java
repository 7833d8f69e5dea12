package com.selnolia.api.apps.templatecarts;

import com.selnolia.api.apps.orderMgmt.oil.IOrderInquiryListFactory;

/**
 * The factory of template carts.
 */
public interface ITemplateFactory extends IOrderInquiryListFactory {
}
