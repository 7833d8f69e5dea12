/*
 * Declares one line of an inquiry list and what callers ask of it: its data bean and product, and
 * its kind (product, external product or coupon). It also covers the line's place in a
 * configuration, where a major line holds minor lines and a minor line points to its parent.
 * Further methods give its unit, order and auxiliary prices and subtotals, the price each supplier
 * offers for it, and checks of validity, shipping, returns and whether it may be changed or
 * ordered. getInquiryList leads back to the list that holds the line.
 */
package com.selnolia.api.apps.commerce;

import com.selnolia.api.appservices.productService.IBizProduct;
import com.selnolia.bean.simple.IAccLineItem;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.ListIterator;
import java.util.Map;
import java.util.Vector;

/**
 * A line of an inquiry list.
 */
public interface IInquiryListLineItem {

  IAccLineItem getDataBean();

  boolean isConfigurable() throws InquiryListAPIException;

  boolean getIsInvalidProduct();

  boolean isPricingError();

  boolean getIsPriceIncluded();

  boolean isConfigured() throws InquiryListAPIException;

  boolean isPreConfigured() throws InquiryListAPIException;

  /**
   * getMinorLines, isMajorLine and getParentLine walk the configuration of a line both down and
   * up.
   */
  Vector getMinorLines() throws InquiryListAPIException;

  boolean isMajorLine() throws InquiryListAPIException;

  /**
   * The computed prices pair with the order prices, and each kind has its own iterator over
   * auxiliary prices.
   */
  BigDecimal getComputedPrice() throws InquiryListAPIException;

  BigDecimal getComputedOrderPrice() throws InquiryListAPIException;

  ListIterator getAuxOrderPriceIterator() throws InquiryListAPIException;

  BigDecimal getSubtotal() throws InquiryListAPIException;

  BigDecimal getListPriceSubtotal() throws InquiryListAPIException;

  BigDecimal getUnitSubtotal() throws InquiryListAPIException;

  BigDecimal getPrice() throws InquiryListAPIException;

  ListIterator getAuxPriceIterator() throws InquiryListAPIException;

  boolean isProduct();

  boolean isExternalProduct();

  boolean isCoupon();

  String getDescription();

  String getName();

  Long getSelectedSupplier() throws InquiryListAPIException;

  ArrayList getSupplierPrices();

  boolean getIsInvalidQuantity();

  IInquiryListLineItem getParentLine() throws InquiryListAPIException;

  boolean getIsShippableLine() throws InquiryListAPIException;

  boolean getIsReturnableLine() throws InquiryListAPIException;

  boolean getIsShipped() throws InquiryListAPIException;

  boolean getIsModifiable() throws InquiryListAPIException;

  boolean getIsOrderable() throws InquiryListAPIException;

  boolean isConfigurableNotPCP() throws InquiryListAPIException;

  /**
   * Takes a Map, the same type that IRdInquiryList.getUnitAuxPriceSubtotals returns for the whole
   * list.
   */
  void updateUnitAuxPriceSubtotals(final Map unitAuxPriceSubtotals) throws InquiryListAPIException;

  BigDecimal getOrderPrice() throws InquiryListAPIException;

  void clearTransientAuxPrices();

  boolean hasServiceContractibleItem(final boolean recurse) throws InquiryListAPIException;

  boolean isPriceSaved();

  /**
   * Supplier prices are stored per line and looked up by supplier key, the key that
   * ICommerceSupplierPrice.getSupplierKey gives.
   */
  void addSupplierPrice(final ICommerceSupplierPrice iCommerceSupplierPrice);

  ICommerceSupplierPrice getSupplierPrice(final Long supplierKey);

  boolean getIsPriceExpired() throws InquiryListAPIException;

  IBizProduct getIBizProduct() throws InquiryListAPIException;

  void setIBizProduct(final IBizProduct iBizProduct) throws InquiryListAPIException;

  boolean verifySKUValidity() throws InquiryListAPIException;

  boolean verifySKUValidity(final boolean validateConfigs) throws InquiryListAPIException;

  IInquiryList getInquiryList() throws InquiryListAPIException;

  boolean isMinorLineOfConfigurationNotPCP() throws InquiryListAPIException;

  boolean isModifiable() throws InquiryListAPIException;
}
