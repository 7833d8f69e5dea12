package com.selnolia.api.apps.templatecarts;

import com.selnolia.api.apps.orderMgmt.oil.IOrderInquiryList;

/**
 * A template cart: a saved list that new carts are filled from.
 */
public interface ITemplate extends IOrderInquiryList {
}
