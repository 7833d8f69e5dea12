package com.selnolia.api.apps.salesContracts;

import com.selnolia.api.apps.commerce.IInquiryListLineItem;
import com.selnolia.api.apps.commerce.InquiryListAPIException;
import com.selnolia.api.apps.orderMgmt.oil.IOrderInquiryList;
import com.selnolia.bean.simple.LineItemBean;

/**
 * A sales contract: contracted prices for products, used when orders are placed.
 */
public interface ISalesContract extends IOrderInquiryList {

  IInquiryListLineItem getLineItem(LineItemBean li) throws InquiryListAPIException;
}
