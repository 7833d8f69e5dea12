package com.selnolia.api.apps.serviceContracts;

import com.selnolia.api.apps.commerce.ILineItemPrice;
import com.selnolia.api.apps.orderMgmt.oil.IOrderInquiryListLineItem;

/**
 * A line of a service contract; its price is the contract price once one is set.
 */
public interface IServiceContractLineItem extends IOrderInquiryListLineItem {

  /**
   * Sets the line's contract price and auxiliary contract prices.
   *
   * @param keepAbsentAuxPriceTypes true to keep auxiliary prices of types the new price does not
   *        name; false to drop them
   */
  void changeContractPrices(ILineItemPrice price, boolean keepAbsentAuxPriceTypes)
      throws ServiceContractAPIException;
}
