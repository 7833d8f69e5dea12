package com.selnolia.api.apps.hosting.orderMgmt;

import com.selnolia.api.apps.commerce.InquiryListAPIException;
import com.selnolia.api.apps.orderMgmt.oil.IOrderInquiryListFactory;

import java.sql.Timestamp;

/**
 * The factory of storefront orders (list type 110) and of their state machine.
 */
public interface IStorefrontOrderFactory extends IOrderInquiryListFactory {

  IStorefrontOrderStateMachine getStorefrontOrderStateMachine();

  /** A new storefront order (a cart of the storefront) of the current user, saved at once. */
  IStorefrontOrder createNewStorefrontOrder(String name, Long currencyCode, Long customerTypeCode,
      Timestamp dateTransferred) throws InquiryListAPIException;
}
