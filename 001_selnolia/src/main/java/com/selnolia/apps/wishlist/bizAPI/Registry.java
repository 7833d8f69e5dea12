/*
 * Gives a gift registry the constructors and behavior of Wishlist; the shown members only pass
 * arguments up to the superclass or report the list type.
 */
package com.selnolia.apps.wishlist.bizAPI;

import com.selnolia.api.apps.orderMgmt.oil.OrderInquiryListAPIException;
import com.selnolia.api.apps.registry.IRegistry;
import com.selnolia.bean.simple.OrderInquiryListBean;

/**
 * A gift registry (list type 150): a wish list whose owner shares it with others.
 */
public class Registry extends Wishlist implements IRegistry {

  /**
   * Each constructor passes its arguments unchanged to the matching Wishlist constructor and adds
   * no state of its own.
   */
  public Registry(Long cartKey, Boolean boolFillWithPrices) throws OrderInquiryListAPIException {
    super(cartKey, boolFillWithPrices);
  }

  public Registry(String name) throws OrderInquiryListAPIException {
    super(name);
  }

  public Registry(String listName, Long currencyCode, Long customerType, Long createdBy,
      Long ownedBy, Boolean persist) throws OrderInquiryListAPIException {
    super(listName, currencyCode, customerType, createdBy, ownedBy, persist);
  }

  public Registry(OrderInquiryListBean bean) throws OrderInquiryListAPIException {
    super(bean);
  }

  /**
   * Returns the constant 150 whatever the list holds.
   */
  public int getInquiryListType() {
    return 150;
  }
}
