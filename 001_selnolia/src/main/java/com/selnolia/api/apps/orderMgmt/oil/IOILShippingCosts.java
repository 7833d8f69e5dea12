/*
 * Declares three ways to get a shipping cost from a subtotal: from the read-only list bean with a
 * header bean, from the list object with a header, or from a Double subtotal and a state code.
 */
package com.selnolia.api.apps.orderMgmt.oil;

import com.selnolia.bean.simple.IRdOILHeader;
import com.selnolia.bean.simple.IRdOrderInquiryList;
import com.selnolia.bean.simple.OILHeaderBean;
import java.math.BigDecimal;

/**
 * Computes the shipping costs of an order inquiry list.
 */
public interface IOILShippingCosts {

  BigDecimal getShippingCosts(final BigDecimal subtotal, IRdOrderInquiryList iroil, OILHeaderBean ohBean);

  BigDecimal getShippingCosts(BigDecimal subtotal, IOrderInquiryList iOrderInquiryList, IRdOILHeader iRdOILHeader);

  /**
   * Works in Double, not BigDecimal, and needs only a state code, so no list or header has to
   * exist.
   */
  Double getShippingCosts(final Double subtotal, final String stateCode);
}
