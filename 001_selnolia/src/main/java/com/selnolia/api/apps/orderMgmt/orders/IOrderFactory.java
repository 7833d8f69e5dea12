package com.selnolia.api.apps.orderMgmt.orders;

import com.selnolia.api.apps.commerce.InquiryListAPIException;
import com.selnolia.api.apps.orderMgmt.oil.IOrderInquiryListFactory;
import com.selnolia.api.exception.ICCException;
import com.selnolia.bean.simple.IAccProposal;

/**
 * The factory of orders (list type 2). An order is the cart it was placed from, under the same
 * key.
 */
public interface IOrderFactory extends IOrderInquiryListFactory {

  IOrder getOrderFromDB(Long cartKey, boolean fillWithPrices) throws InquiryListAPIException;

  /** The order of that order number. */
  IOrder getOrder(String orderNumber, boolean fillWithPrices) throws InquiryListAPIException;

  Long getCartKeyFromOrderNumber(String orderNumber) throws ICCException;

  /** Drops the copy of the order that the session keeps while it is being changed. */
  void removeOrderFromSession(Long cartKey);

  /** A new order of the order inquiry list's cart, its lines in their start state. */
  IOrder createNewOrderObjFromOIL(Long cartKey) throws InquiryListAPIException;

  /** Places an order from a quote (proposal). */
  IOrder placeQuote(IAccProposal proposal, Long originalContainerKey) throws ICCException;
}
