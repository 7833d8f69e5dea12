/*
 * Declares the changes an inquiry list allows on top of its read view IRdInquiryList: adding,
 * changing, moving, copying and deleting lines, pricing, routing between users, changing the
 * owner, duplicating and saving. The operations that declare an exception throw
 * InquiryListAPIException, whose error code lets callers tell causes apart. Lines are named by key
 * (Long) or by LineItemBean, and a target list by its object or by its key.
 */
package com.selnolia.api.apps.commerce;

import com.selnolia.api.dataservices.ITransaction;
import com.selnolia.bean.simple.LineItemBean;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

/**
 * An inquiry list (cart, saved list, order ...): its lines, their prices and the changes made to them.
 */
public interface IInquiryList extends IRdInquiryList {

  void delete() throws InquiryListAPIException;

  void save() throws InquiryListAPIException;

  void save(boolean refreshAfterSave) throws InquiryListAPIException;

  IInquiryListLineItem addLineItem(String sku, Long quantity) throws InquiryListAPIException;

  /**
   * The table carries the line's parameters, keyed like the ones InquiryListAddSKUInfo reads back,
   * such as "sku" and "qty".
   */
  IInquiryListLineItem addLineItem(Hashtable parameters) throws InquiryListAPIException;

  boolean verifyLineItems() throws InquiryListAPIException;

  boolean verifyLineItems(boolean validateConfigs) throws InquiryListAPIException;

  boolean isDirty();

  /**
   * Duplicates the list under a new name; the first overload also gives the copy a new owner by
   * user key.
   */
  IInquiryList duplicate(String name, Long newOwnerKey) throws InquiryListAPIException;

  IInquiryList duplicate(String name) throws InquiryListAPIException;

  /**
   * Routing hands the list to another user with a note, retrieveList and returnList each take
   * their own note, and resetRouteFields clears the route data.
   */
  void routeList(Long routeToUserKey, String routeNote) throws InquiryListAPIException;

  void retrieveList(String retrieveNote) throws InquiryListAPIException;

  void returnList(String returnNote) throws InquiryListAPIException;

  void fillCartWithPrices() throws InquiryListAPIException;

  void fillCartWithPrices(boolean runRules) throws InquiryListAPIException;

  void fillWithRemotePrices(Long lineKey) throws InquiryListAPIException;

  void addLineItems(LineItemBean[] lineItemsToAdd) throws InquiryListAPIException;

  /**
   * The two arrays are parallel: quantity[i] is the quantity for sku[i].
   */
  Vector addLineItems(String sku[], Long quantity[]) throws InquiryListAPIException;

  Vector addLineItems(Hashtable parameters) throws InquiryListAPIException;

  /**
   * Moving and copying each come in two forms, one taking the target list and one taking its key,
   * and both name the lines to take by their keys.
   */
  IInquiryList moveLinesToList(IInquiryList toCart, Long[] selectedLineKeys) throws InquiryListAPIException;

  IInquiryList moveLinesToList(Long toCartKey, Long[] selectedLineKeys) throws InquiryListAPIException;

  void setSupplierXshippingCharge(Map supplierXshippingCharge);

  void setDiscountVector(Vector discountVector);

  boolean getPerformBomCompareDuringValidation();

  void setTransaction(ITransaction transaction);

  IInquiryList copyLinesToList(IInquiryList toCart, Long[] selectedLineKeys) throws InquiryListAPIException;

  IInquiryList copyLinesToList(Long toCartKey, Long[] selectedLineKeys) throws InquiryListAPIException;

  IInquiryList copyContentsToNewList(String newName, int iListType) throws InquiryListAPIException;

  /**
   * changeParams holds the field changes applied to each named line; the changed lines come back
   * as an array.
   */
  IInquiryListLineItem[] changeLineItemFields(Long[] lineKeys, Hashtable changeParams) throws InquiryListAPIException;

  IInquiryListLineItem[] changeLineItemFields(Long lineKey, Hashtable changeParams) throws InquiryListAPIException;

  void deleteLineItems(LineItemBean[] lineItems) throws InquiryListAPIException;

  IInquiryListLineItem[] deleteLineItems(Long[] lineKeys) throws InquiryListAPIException;

  IInquiryListLineItem addCoupon(String couponID) throws InquiryListAPIException;

  void setName(String name) throws InquiryListAPIException;

  /**
   * One form names both the current owner and the new owner, the other names only the new owner.
   */
  void changeListOwner(Long currentOwnerKey, Long toUserKey) throws InquiryListAPIException;

  void changeListOwner(Long lToUserKey) throws InquiryListAPIException;

  void resetRouteFields() throws InquiryListAPIException;

  /**
   * quantities runs parallel to selectedLineKeys and gives the quantity for the line at the same
   * index.
   */
  IInquiryList copyLinesToListWithNewQuantities(IInquiryList toCart, Long[] selectedLineKeys, Long[] quantities) throws InquiryListAPIException;

  IInquiryList copyLinesToListWithNewQuantities(Long toCartKey, Long[] selectedLineKeys, Long[] quantities) throws InquiryListAPIException;
}
