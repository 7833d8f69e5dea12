/*
 * Extends the generic inquiry list with what an order cart needs: supplier headers, addresses,
 * subtotals and totals, tax and shipping, totals in euros or the local European currency, delivery
 * dates, discount copying and CV numbers kept in the session. Several of these come in pairs, one
 * form taking a supplier key and one without it. Failures surface as InquiryListAPIException or
 * the broader ICCException, depending on what each method declares, so callers must catch the type
 * each one declares.
 */
package com.selnolia.api.apps.orderMgmt.oil;

import com.selnolia.api.apps.commerce.IInquiryList;
import com.selnolia.api.apps.commerce.IInquiryListLineItem;
import com.selnolia.api.apps.commerce.InquiryListAPIException;
import com.selnolia.api.exception.ICCException;
import com.selnolia.bean.simple.IAccOILHeader;
import com.selnolia.bean.simple.IAccOrderInquiryList;
import com.selnolia.bean.simple.IRdOILHeader;
import com.selnolia.bean.simple.IRdOrderAddress;
import com.selnolia.bean.simple.LineItemBean;
import com.selnolia.bean.simple.OrderAddressBean;
import com.selnolia.bean.simple.OrderDiscountLogListBean;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

/**
 * An order inquiry list: a cart with supplier headers, addresses, payments, shipping and taxes.
 */
public interface IOrderInquiryList extends IInquiryList {

  void changeOwner(Long from, Long to) throws InquiryListAPIException;

  void save() throws InquiryListAPIException;

  IAccOrderInquiryList getAccOrderInquiryList();

  int getInquiryListType();

  /**
   * Reports its outcome as an OILValidation, a result flag plus error text, and takes the
   * presentation bean to validate against and an isChange flag.
   */
  OILValidation validateAllEx(IOrderInquiryListPresentation opBean, boolean isChange) throws ICCException;

  boolean isCVNumberRequiredForCurrentUserAndSupplier(Long supplierKey) throws ICCException;

  Map getUnitAuxPriceSubtotals(Long supKey) throws InquiryListAPIException;

  BigDecimal getTotal(Long supKey) throws InquiryListAPIException;

  BigDecimal getSubtotal(Long supKey) throws InquiryListAPIException;

  /**
   * doExternalTax chooses whether the external tax service is consulted; the overloads add a
   * supplier key, or a taxable value given as a String together with an explicit address bean.
   */
  BigDecimal calculateTax(BigDecimal subtotal, boolean doExternalTax) throws ICCException;

  BigDecimal calculateTax(BigDecimal subtotal, boolean doExternalTax, Long supKey) throws ICCException;

  BigDecimal calculateTax(BigDecimal subtotal, boolean doExternalTax, String taxable, OrderAddressBean addressBean) throws ICCException;

  BigDecimal calculateShipping(BigDecimal subtotal) throws ICCException;

  BigDecimal calculateShipping(BigDecimal subtotal, Long supKey) throws ICCException;

  /**
   * Basic shipping is given per supplier here and for the whole list below; neither takes a
   * subtotal, unlike calculateShipping.
   */
  BigDecimal calculateSupplierTotalBasicShipping(Long supKey) throws InquiryListAPIException;

  BigDecimal calculateTotalBasicShipping() throws InquiryListAPIException;

  BigDecimal calculateTotalShipping(Long supKey) throws InquiryListAPIException;

  BigDecimal calculateTotalShipping() throws InquiryListAPIException;

  BigDecimal getTotalAmountInEuros(Long cKey) throws ICCException;

  BigDecimal getTotalAmountInEuros(Long cKey, Long supKey) throws ICCException;

  BigDecimal getTotalAmountInLocalEuropeanCurrency(Long cKey) throws ICCException;

  BigDecimal getTotalAmountInLocalEuropeanCurrency(Long cKey, Long supKey) throws ICCException;

  /**
   * getFirstHeader declares no exception while getFirstValidHeader may throw ICCException;
   * getHeaderForSupplier takes the supplier as an int, not the Long key used by the other supplier
   * methods.
   */
  IAccOILHeader getFirstHeader();

  IAccOILHeader getFirstValidHeader() throws ICCException;

  IAccOILHeader getHeaderForSupplier(int supplier);

  boolean notSplitAndAllEnterpriseProducts() throws ICCException;

  boolean ensureAllLinesBelongToAHeader() throws ICCException;

  boolean showDeliveryDate() throws InquiryListAPIException;

  /**
   * Returns an IOrderInquiryList, so callers should keep working with the returned list.
   */
  IOrderInquiryList mergeIn(IOrderInquiryList newOIL) throws InquiryListAPIException;

  void getEstimatedDeliveryDates() throws ICCException;

  IInquiryListLineItem getLineItem(LineItemBean li) throws InquiryListAPIException;

  HashMap restoreAllAddresses() throws ICCException;

  int getNumHeaders();

  /**
   * These two clear methods throw the order-specific OrderInquiryListAPIException, not the generic
   * InquiryListAPIException.
   */
  void clearHeaderRequestedDeliveryDates() throws OrderInquiryListAPIException;

  void clearLineItemRequestedDeliveryDates() throws OrderInquiryListAPIException;

  /**
   * CV numbers are stored and read back per header through a raw Map, so a get for a header sees
   * what a set for that same header stored.
   */
  void setCVNumberInSession(IRdOILHeader header, Map map);

  Map getCVNumberFromSession(IRdOILHeader header);

  IRdOrderAddress getAddress(IRdOILHeader header, Long addressType);

  void copyOneHeader(IAccOILHeader fromHeader, IAccOILHeader toHeader) throws ICCException;

  /**
   * The three flags choose what is copied from pricing: cart-level discounts, line-level discounts
   * and discount errors; the copied entries come back as an OrderDiscountLogListBean.
   */
  OrderDiscountLogListBean copyPricingDiscountsToOrderDiscounts(boolean bStoreCartLevelDiscounts, boolean bStoreLineLevelDiscounts, boolean bStoreDiscountErrors) throws ICCException;

  Map getSupplierXshippingCharge();
}
