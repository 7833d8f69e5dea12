/*
 * Copies seven values of an inquiry list into final fields when the bean is built, so the
 * mini-cart can show them later without reading the list again; the getters only return those
 * stored values.
 */
package com.selnolia.reference.apps.commerce.bean;

import com.selnolia.api.apps.commerce.IInquiryList;
import com.selnolia.api.apps.commerce.InquiryListAPIException;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * What the session keeps of the current list for the mini-cart: key, type, name, currency,
 * customer type, line count and total, read once from the list.
 */
public class LightWeightMiniListBean implements Serializable {

  private static final long serialVersionUID = 1L;

  private final Long listID;
  private final int listType;
  private final String listName;
  private final Long currencyCode;
  private final Long customerTypeCode;
  private final int lineItemCount;
  private final BigDecimal total;

  /**
   * Reads each value from the list exactly once. If any of the list's getters throws
   * InquiryListAPIException, construction fails and no bean is made. Later changes to the list do
   * not show up in this bean.
   */
  public LightWeightMiniListBean(IInquiryList list) throws InquiryListAPIException {
    listID = list.getKey();
    listType = list.getInquiryListType();
    listName = list.getName();
    currencyCode = list.getCurrencyCode();
    customerTypeCode = list.getCustomerTypeCode();
    lineItemCount = list.getLineItemCount();
    total = list.getTotal();
  }

  public Long getListID() {
    return listID;
  }

  public int getListType() {
    return listType;
  }

  public String getListName() {
    return listName;
  }

  public Long getCurrencyCode() {
    return currencyCode;
  }

  public Long getCustomerTypeCode() {
    return customerTypeCode;
  }

  public int getLineItemCount() {
    return lineItemCount;
  }

  public BigDecimal getTotal() {
    return total;
  }
}
