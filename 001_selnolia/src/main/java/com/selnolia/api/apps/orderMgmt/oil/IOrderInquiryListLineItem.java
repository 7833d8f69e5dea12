package com.selnolia.api.apps.orderMgmt.oil;

import com.selnolia.api.apps.commerce.IInquiryListLineItem;
import com.selnolia.api.apps.commerce.InquiryListAPIException;
import com.selnolia.api.exception.ICCException;
import com.selnolia.bean.simple.IRdOILHeader;
import com.selnolia.reference.apps.orderMgmt.oil.bean.OrderInquiryListLineItemPresentationBean;

/**
 * A line of an order inquiry list: a cart line with a supplier, its own ship-to address and delivery date.
 */
public interface IOrderInquiryListLineItem extends IInquiryListLineItem {

  IRdOILHeader setSupplierKey(Long supplierKey) throws InquiryListAPIException;

  boolean isElligibleForEstimatedDeliveryDate() throws InquiryListAPIException;

  boolean validateAll(OrderInquiryListLineItemPresentationBean lipBean) throws ICCException;
}
