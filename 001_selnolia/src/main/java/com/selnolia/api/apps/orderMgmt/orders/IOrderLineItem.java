/*
 * Extends the order inquiry list line with placed-order views: its generic and order-specific data
 * beans, whether a CSR or anyone may modify it, its price, and its place in a line hierarchy
 * through a parent line and minor lines.
 */
package com.selnolia.api.apps.orderMgmt.orders;

import com.selnolia.api.apps.commerce.IInquiryListLineItem;
import com.selnolia.api.apps.commerce.InquiryListAPIException;
import com.selnolia.api.apps.orderMgmt.oil.IOrderInquiryListLineItem;
import com.selnolia.bean.simple.IAccLineItem;
import com.selnolia.bean.simple.IAccOrderLineItem;
import java.math.BigDecimal;
import java.util.Vector;

/**
 * A line of a placed order.
 */
public interface IOrderLineItem extends IOrderInquiryListLineItem {

  /**
   * Returns the generic IAccLineItem bean, while getAccOrderLineItem returns the order-specific
   * one.
   */
  IAccLineItem getDataBean();

  boolean isModifiableByCSR();

  boolean isModifiable();

  IAccOrderLineItem getAccOrderLineItem();

  IInquiryListLineItem getParentLine() throws InquiryListAPIException;

  boolean hasServiceContractibleItem(final boolean recurse) throws InquiryListAPIException;

  Vector getMinorLines() throws InquiryListAPIException;

  BigDecimal getPrice() throws InquiryListAPIException;
}
