package com.selnolia.apps.salesContracts.bizAPI;

import com.selnolia.api.apps.commerce.InquiryListAPIException;
import com.selnolia.api.apps.salesContracts.ISalesContractLineItem;
import com.selnolia.apps.commerce.bizAPI.ShoppingCart;
import com.selnolia.apps.orderMgmt.oil.bizAPI.OrderInquiryListLineItem;
import com.selnolia.bean.simple.LineItemBean;
import com.selnolia.bean.simple.SalesContractLineItemBean;

import java.math.BigDecimal;
import java.util.ListIterator;

/**
 * A line of a sales contract. Its price is the list price; the agreed (contract) price is kept
 * beside it and is what orders placed against the contract pay.
 */
public class SalesContractLineItem extends OrderInquiryListLineItem implements ISalesContractLineItem {

  public SalesContractLineItem(ShoppingCart list, LineItemBean lineItemBean) throws InquiryListAPIException {
    super(list, lineItemBean);
  }

  public SalesContractLineItem(LineItemBean lineItemBean) throws InquiryListAPIException {
    super(lineItemBean);
  }

  @Override
  public BigDecimal getContractPrice() throws InquiryListAPIException {
    return ((SalesContractLineItemBean) lineItemBean).getContractPrice();
  }

  @Override
  public ListIterator getAuxContractPriceIterator() throws InquiryListAPIException {
    return ((SalesContractLineItemBean) lineItemBean).getSalesContractLineItemExtensionAuxContractPriceIterator();
  }
}
