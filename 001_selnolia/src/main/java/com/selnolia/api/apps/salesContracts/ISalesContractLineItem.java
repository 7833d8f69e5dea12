package com.selnolia.api.apps.salesContracts;

import com.selnolia.api.apps.commerce.InquiryListAPIException;
import com.selnolia.api.apps.orderMgmt.oil.IOrderInquiryListLineItem;

import java.math.BigDecimal;
import java.util.ListIterator;

/**
 * A line of a sales contract: a product with the quantity and price agreed.
 */
public interface ISalesContractLineItem extends IOrderInquiryListLineItem {

  /** The agreed price, or null when none was agreed. */
  BigDecimal getContractPrice() throws InquiryListAPIException;

  /** The agreed auxiliary prices. */
  ListIterator getAuxContractPriceIterator() throws InquiryListAPIException;
}
