/*
 * Declares the read view of an inquiry list, which IInquiryList extends with its changes. It gives
 * the list's key, type, name, owner, currency and customer type, and its lines as LineItemBean
 * data or as IInquiryListLineItem wrappers. It offers iterators over major, product, coupon,
 * shippable, returnable and orderable lines, plus subtotal, total and checks of prices,
 * configurations and user status. Several line iterators come in two forms, one over the whole
 * list and one taking a supplier key.
 */
package com.selnolia.api.apps.commerce;

import com.selnolia.api.appservices.configuredItem.ILineItemContainer;
import com.selnolia.bean.simple.IAccShoppingCart;
import com.selnolia.bean.simple.LineItemBean;
import com.selnolia.dcm.authentication.User;
import java.math.BigDecimal;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.Map;
import java.util.Vector;

/**
 * Read access to an inquiry list (cart): its data, lines, headers and totals.
 */
public interface IRdInquiryList {

  LineItemBean[] getLinesList() throws InquiryListAPIException;

  /**
   * The list type as an int, like the listType that CommerceAPI.getFactory takes to pick a
   * factory.
   */
  int getInquiryListType();

  Long getCurrencyCode() throws InquiryListAPIException;

  Long getCustomerTypeCode() throws InquiryListAPIException;

  Long getKey() throws InquiryListAPIException;

  /**
   * getDataBean and getDataInterface both give the list's IAccShoppingCart record.
   */
  IAccShoppingCart getDataBean();

  boolean isModifiable();

  /**
   * A line is found either from its bean or from its key.
   */
  IInquiryListLineItem getLineItem(LineItemBean pb) throws InquiryListAPIException;

  IInquiryListLineItem getLineItem(Long lLineKey) throws InquiryListAPIException;

  IInquiryListLineItemIterator getAllLineItems() throws InquiryListAPIException;

  Map getUnitAuxPriceSubtotals() throws InquiryListAPIException;

  BigDecimal getSubtotal() throws InquiryListAPIException;

  BigDecimal getTotal() throws InquiryListAPIException;

  boolean containsInvalidOrExpiredConfiguration() throws InquiryListAPIException;

  boolean isRouted();

  Vector getDiscountVector();

  IInquiryListLineItemIterator getMajorLineItems() throws InquiryListAPIException;

  Iterator getMajorLineItems(Long supplierKeyParam) throws InquiryListAPIException;

  Iterator getShippableLines() throws InquiryListAPIException;

  Iterator getReturnableLines() throws InquiryListAPIException;

  IInquiryListLineItemIterator getMajorProductLineItems() throws InquiryListAPIException;

  Iterator getMajorProductLineItems(Long supplierKeyParam) throws InquiryListAPIException;

  ListIterator getCoupons() throws InquiryListAPIException;

  Iterator getCoupons(Long supplierKeyParam) throws InquiryListAPIException;

  boolean isUserStatusValid();

  Vector getShipDiscountVector();

  Long getOwnerKey();

  int getMajorLineItemCount() throws InquiryListAPIException;

  String getName() throws InquiryListAPIException;

  IInquiryListPresentation getPresentationBean(boolean flag) throws InquiryListAPIException;

  Long getOwnersPartnerKey();

  IInquiryListLineItem[] getArrayOfAllLines() throws InquiryListAPIException;

  /**
   * The index helper gives the lookups of IInquiryListLineItemIndices over this list's lines.
   */
  IInquiryListLineItemIndices getIndexHelper() throws InquiryListAPIException;

  int getLineItemCount() throws InquiryListAPIException;

  boolean validatePrices() throws InquiryListAPIException;

  Iterator getLineItems(Long supplierKeyParam) throws InquiryListAPIException;

  IAccShoppingCart getDataInterface();

  User getOwnerUser() throws InquiryListAPIException;

  /**
   * Both this method and getConfiguration give a line's configuration as an ILineItemContainer for
   * a line key.
   */
  ILineItemContainer getConfigurationAndUpdatePrices(Long lineItemKey) throws InquiryListAPIException;

  Iterator getMajorOrderableLines(Long supplierKey) throws InquiryListAPIException;

  ILineItemContainer getConfiguration(Long lineKey) throws InquiryListAPIException;
}
