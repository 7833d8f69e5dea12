/*
 * Extends the order inquiry list with a placed order's life: placing, credit hold, changes and
 * deletion by a CSR, returns, and price or quantity changes. Because it is an IOrderInquiryList,
 * every cart operation is also available on an order.
 */
package com.selnolia.api.apps.orderMgmt.orders;

import com.selnolia.api.apps.commerce.IInquiryListLineItem;
import com.selnolia.api.apps.commerce.InquiryListAPIException;
import com.selnolia.api.apps.orderMgmt.oil.IOrderInquiryList;
import com.selnolia.api.exception.ICCException;
import com.selnolia.bean.simple.IAccOrder;
import com.selnolia.bean.simple.LineItemBean;
import java.math.BigDecimal;
import java.util.List;

/**
 * A placed order and the state its header and lines are in.
 */
public interface IOrder extends IOrderInquiryList {

  IAccOrder getAccOrder();

  Exception getExceptionForPresentation();

  IAccOrder place() throws ICCException;

  /**
   * Both place overloads return the IAccOrder bean of the order; this one adds the fromXML flag.
   */
  IAccOrder place(boolean fromXML) throws ICCException;

  boolean isOnCreditHold();

  boolean canPlaceOnHold();

  boolean canRemoveHold();

  boolean isModifiableByCSR();

  void checkModifiable() throws ICCException;

  boolean isDeletableByCSR();

  boolean isDeletable();

  boolean containsNonZeroAmountGiftCardPaymentMethod();

  boolean isReturnable();

  boolean anythingShipped();

  BigDecimal getCartTotalDiscount() throws InquiryListAPIException;

  /**
   * The key arrays pair with the value arrays: lineKeys2ChangeQuantity with newQuantities and
   * lineKeys2ChangePrice with newListPrices; the longer overload adds aux list prices per line and
   * whether absent aux price types are kept.
   */
  void changePriceQuantity(Long[] lineKeys2ChangeQuantity, Long[] lineKeys2ChangePrice, Long[] newQuantities, BigDecimal[] newListPrices) throws InquiryListAPIException;

  void changePriceQuantity(Long[] lineKeys2ChangeQuantity, Long[] lineKeys2ChangePrice, Long[] newQuantities, BigDecimal[] newListPrices, List[] newAuxListPrices, boolean keepAbsentAuxPriceTypes) throws InquiryListAPIException;

  /**
   * Redeclared from IOrderInquiryList with the same signature.
   */
  IInquiryListLineItem getLineItem(LineItemBean li) throws InquiryListAPIException;
}
